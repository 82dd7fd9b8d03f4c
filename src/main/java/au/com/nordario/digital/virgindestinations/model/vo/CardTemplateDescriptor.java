/*
 * Describes a card template: size, background, per-side borders, margins and padding, an optional
 * image and a metadata group of up to three text fields. Instance initializers give the descriptor
 * and each nested part a Border or "0dip" value for LEFT, RIGHT, TOP and BOTTOM, so lookups for
 * those sides find an entry from construction on. Each nested class serializes itself through a
 * hand-written writeObject and readObject pair that opens with a long 1, which the reader reads
 * and discards.
 */
package au.com.nordario.digital.virgindestinations.model.vo;

import au.com.nordario.digital.virgindestinations.model.CardTemplate.CardBlueprint;
import au.com.nordario.digital.virgindestinations.model.CardTemplate.GroupAlignment;
import au.com.nordario.digital.virgindestinations.model.CardTemplate.Layout;
import au.com.nordario.digital.virgindestinations.model.CardTemplate.TextAlignment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor {
    public Integer width = null;
    public Integer height = null;
    public Integer backgroundColor = 0x00ffffff;
    /**
     * Each Layout side maps to its own Border instance, so changing one side's stroke or color
     * leaves the others alone.
     */
    public HashMap<Layout, Border> borders = new HashMap<Layout, Border>();
    public HashMap<Layout, String> margins = new HashMap<Layout, String>();
    public HashMap<Layout, String> padding = new HashMap<Layout, String>();
    public TemplateImage image = null;
    public MetadataGroup metadataGroup = new MetadataGroup();
    public CardBlueprint blueprint;

    {
        borders.put(Layout.LEFT, new Border());
        borders.put(Layout.RIGHT, new Border());
        borders.put(Layout.TOP, new Border());
        borders.put(Layout.BOTTOM, new Border());

        margins.put(Layout.LEFT, "0dip");
        margins.put(Layout.RIGHT, "0dip");
        margins.put(Layout.TOP, "0dip");
        margins.put(Layout.BOTTOM, "0dip");

        padding.put(Layout.LEFT, "0dip");
        padding.put(Layout.RIGHT, "0dip");
        padding.put(Layout.TOP, "0dip");
        padding.put(Layout.BOTTOM, "0dip");
    }


    public static class Border
    implements Serializable
    {
        private static final long serialVersionUID = 1;

        public String stroke = "0dip";
        public int color = 0xffffffff;

        /**
         * Writes a long 1, then stroke and color; readObject must consume values in this same
         * order and type, since ObjectInputStream reads positionally.
         */
        private void writeObject(ObjectOutputStream out)
        throws IOException
        {
            out.writeLong(1);
            out.writeObject(stroke);
            out.writeInt(color);
        }

        /**
         * Discards the leading long, then restores stroke and color in write order; initializers
         * do not run on deserialization.
         */
        private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
        {
            in.readLong();
            stroke = (String)in.readObject();
            color = in.readInt();
        }
    }


    public static class TemplateImage
    implements Serializable
    {
        private static final long serialVersionUID = 1;

        public HashMap<Layout, String> margins = new HashMap<Layout, String>();
        public double aspectRatio = 0;
        public int backgroundColor = 0x00ffffff;
        public int overlayColor = 0x00ffffff;
        public String source = null;

        {
            margins.put(Layout.LEFT, "0dip");
            margins.put(Layout.RIGHT, "0dip");
            margins.put(Layout.TOP, "0dip");
            margins.put(Layout.BOTTOM, "0dip");
        }

        /**
         * Writes a long 1, then margins, aspectRatio, overlayColor and source; the margins map
         * goes as one object with its entries.
         */
        private void writeObject(ObjectOutputStream out)
        throws IOException
        {
            out.writeLong(1);
            out.writeObject(margins);
            out.writeDouble(aspectRatio);
            out.writeInt(overlayColor);
            out.writeObject(source);
        }

        /**
         * Reads the same sequence back, discarding the long; the unchecked cast relies on the
         * stream holding the map that writeObject wrote.
         */
        private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
        {
            in.readLong();
            margins = (HashMap<Layout, String>)in.readObject();
            aspectRatio = in.readDouble();
            overlayColor = in.readInt();
            source = (String)in.readObject();
        }
    }


    /**
     * Defaults are left alignment, "12dip" font size, "auto" leading and letterSpacing, and empty
     * text; fontFace stays null until set.
     */
    public static class TextField
    implements Serializable
    {
        private static final long serialVersionUID = 1;

        public HashMap<Layout, String> margins = new HashMap<Layout, String>();
        public HashMap<Layout, String> padding = new HashMap<Layout, String>();
        public TextAlignment align = TextAlignment.LEFT;
        public String fontFace = null;
        public String fontSize = "12dip";
        public int fontColor = 0xff000000;
        public int backgroundColor = 0x00ffffff;
        public String leading = "auto";
        public String letterSpacing = "auto";
        public String text = "";

        {
            margins.put(Layout.LEFT, "0dip");
            margins.put(Layout.RIGHT, "0dip");
            margins.put(Layout.TOP, "0dip");
            margins.put(Layout.BOTTOM, "0dip");

            padding.put(Layout.LEFT, "0dip");
            padding.put(Layout.RIGHT, "0dip");
            padding.put(Layout.TOP, "0dip");
            padding.put(Layout.BOTTOM, "0dip");
        }

        /**
         * Writes a long 1, then nine values, all as objects except fontColor, which goes as an
         * int; adding a field means appending it to both methods at the same position.
         */
        private void writeObject(ObjectOutputStream out)
        throws IOException
        {
            out.writeLong(1);

            out.writeObject(margins);
            out.writeObject(padding);
            out.writeObject(align);
            out.writeObject(fontFace);
            out.writeObject(fontSize);
            out.writeInt(fontColor);
            out.writeObject(leading);
            out.writeObject(letterSpacing);
            out.writeObject(text);
        }

        /**
         * Mirrors writeObject value for value; a mismatch in order or type would make readInt or
         * the casts fail or read shifted data.
         */
        private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
        {
            in.readLong();

            margins = (HashMap<Layout, String>)in.readObject();
            padding = (HashMap<Layout, String>)in.readObject();
            align = (TextAlignment)in.readObject();
            fontFace = (String)in.readObject();
            fontSize = (String)in.readObject();
            fontColor = in.readInt();
            leading = (String)in.readObject();
            letterSpacing = (String)in.readObject();
            text = (String)in.readObject();
        }
    }


    /**
     * Groups up to three TextField slots, each null until set, with its own margins, padding,
     * alignment (TOP by default) and background.
     */
    public static class MetadataGroup
    implements Serializable
    {
        private static final long serialVersionUID = 1;

        public HashMap<Layout, String> margins = new HashMap<Layout, String>();
        public HashMap<Layout, String> padding = new HashMap<Layout, String>();
        public TextField field1 = null;
        public TextField field2 = null;
        public TextField field3 = null;
        public GroupAlignment align = GroupAlignment.TOP;
        public int backgroundColor = 0x00ffffff;

        {
            margins.put(Layout.LEFT, "0dip");
            margins.put(Layout.RIGHT, "0dip");
            margins.put(Layout.TOP, "0dip");
            margins.put(Layout.BOTTOM, "0dip");

            padding.put(Layout.LEFT, "0dip");
            padding.put(Layout.RIGHT, "0dip");
            padding.put(Layout.TOP, "0dip");
            padding.put(Layout.BOTTOM, "0dip");
        }

        /**
         * Writes a long 1, the two maps, the three fields (null ones as null references), align,
         * and backgroundColor as an int; each non-null TextField runs its own writeObject inside
         * this stream.
         */
        private void writeObject(ObjectOutputStream out)
        throws IOException
        {
            out.writeLong(1);
            out.writeObject(margins);
            out.writeObject(padding);
            out.writeObject(field1);
            out.writeObject(field2);
            out.writeObject(field3);
            out.writeObject(align);
            out.writeInt(backgroundColor);
        }

        /**
         * Reads in write order; a null field in the stream comes back as null, and each TextField
         * is rebuilt through its own readObject.
         */
        private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
        {
            in.readLong();

            margins = (HashMap<Layout, String>)in.readObject();
            padding = (HashMap<Layout, String>)in.readObject();
            field1 = (TextField)in.readObject();
            field2 = (TextField)in.readObject();
            field3 = (TextField)in.readObject();
            align = (GroupAlignment)in.readObject();
            backgroundColor = in.readInt();
        }
    }
}
