/*
 * Fills a DistilledCardTemplate in place, working from the outside in. It first sizes the card's
 * outer box from its cell counts, then takes margins, borders and padding inward to the content
 * box. Next it places the image and finds the space the image leaves for the metadata group, and
 * last it sizes that group's three text fields. Each stage resolves percentages against the box
 * the stage before it produced, so the order of the steps matters. At the end the result is marked
 * initialized and its distillationComplete signal fires.
 */
package au.com.nordario.digital.virgindestinations.browseview.utils;

import android.util.DisplayMetrics;

import au.com.nordario.digital.virgindestinations.model.CardTemplate;
import au.com.nordario.digital.virgindestinations.model.CardTemplate.CardBlueprint;
import au.com.nordario.digital.virgindestinations.model.CardTemplate.Layout;
import au.com.nordario.digital.virgindestinations.model.DistilledCardTemplate;
import au.com.nordario.digital.virgindestinations.model.vo.CardTemplateDescriptor;
import au.com.nordario.digital.virgindestinations.utils.UiUtils;

/**
 * Turns a card template's dimension strings into pixels for one browse view matrix. The card's
 * outer box is the cells it spans plus the gutters between them (a full-width card, width -1, also
 * spans the lateral margins). Inside it, as in the CSS box model, come the card margins, borders,
 * padding and the content box. The content box holds the image and the metadata group, placed by
 * the blueprint; all positions are in the card view's own coordinates. Percentages resolve against
 * the enclosing box: width for left/right, height for top/bottom. Font sizes come out in sp, as
 * TextView.setTextSize takes them; letter spacing in ems.
 */
public final class CardTemplateDistiller {

    private CardTemplateDistiller() {
    }

    /**
     * Precondition: template.getMetadataGroup() must not be null, because its margins and padding
     * are read without a check. The image and any of the three fields may be missing.
     */
    public static void distill(DistilledCardTemplate distilled, CardTemplate template, int cellWidth, int cellHeight, int margin,
            int gutter, int numColumns, DisplayMetrics metrics) {
        final boolean fullWidth = template.getWidth() == -1;
        final int columns = fullWidth ? numColumns : template.getWidth();
        final int rows = template.getHeight();
        // Example: a card 2 wide with cellWidth 100 and gutter 10 is 2*100 + 1*10 = 210 wide. A
        // full-width card in 3 columns with margin 16 is 3*100 + 2*10 + 2*16 = 352 wide.
        final int outerWidth = columns * cellWidth + (columns - 1) * gutter + (fullWidth ? 2 * margin : 0);
        // Rows have no full-width form, so the height never includes the margins.
        final int outerHeight = rows * cellHeight + (rows - 1) * gutter;

        // Card margins come off the outer box: left and right resolve against its width, top and
        // bottom against its height.
        distilled.marginLeft = px(template.getMargin(Layout.LEFT), outerWidth, metrics);
        distilled.marginRight = px(template.getMargin(Layout.RIGHT), outerWidth, metrics);
        distilled.marginTop = px(template.getMargin(Layout.TOP), outerHeight, metrics);
        distilled.marginBottom = px(template.getMargin(Layout.BOTTOM), outerHeight, metrics);
        // Clamped at 0, so oversized margins give an empty card rather than a negative size.
        // Example: an outer width of 210 with 10% margins on each side takes 21 + 21, leaving a
        // width of 168.
        distilled.width = Math.max(0, outerWidth - distilled.marginLeft - distilled.marginRight);
        distilled.height = Math.max(0, outerHeight - distilled.marginTop - distilled.marginBottom);
        distilled.backgroundColor = template.getBackgroundColor();

        // Borders resolve against the card box inside the margins, not the outer box. border()
        // never returns null, so the stroke can be read below without a check.
        distilled.borderLeft = border(template.getBorder(Layout.LEFT), distilled.width, metrics);
        distilled.borderRight = border(template.getBorder(Layout.RIGHT), distilled.width, metrics);
        distilled.borderTop = border(template.getBorder(Layout.TOP), distilled.height, metrics);
        distilled.borderBottom = border(template.getBorder(Layout.BOTTOM), distilled.height, metrics);

        // Padding also resolves against the card's width or height inside the margins.
        distilled.paddingLeft = px(template.getPadding(Layout.LEFT), distilled.width, metrics);
        distilled.paddingRight = px(template.getPadding(Layout.RIGHT), distilled.width, metrics);
        distilled.paddingTop = px(template.getPadding(Layout.TOP), distilled.height, metrics);
        distilled.paddingBottom = px(template.getPadding(Layout.BOTTOM), distilled.height, metrics);

        // Content box
        final int left = distilled.borderLeft.stroke + distilled.paddingLeft;
        final int top = distilled.borderTop.stroke + distilled.paddingTop;
        // Example: a width of 168 with a 2px border and 8px padding on each side leaves 168 - 10 -
        // 10 = 148 for the content box.
        distilled.internalWidth = Math.max(0, distilled.width - left - distilled.borderRight.stroke - distilled.paddingRight);
        distilled.internalHeight = Math.max(0, distilled.height - top - distilled.borderBottom.stroke - distilled.paddingBottom);

        // The metadata group takes the content box, less what the image takes beside or above it.
        int groupLeft = left, groupTop = top;
        // These are absolute edges, not widths, so each blueprint case can move just the edge the
        // image takes.
        int groupRight = left + distilled.internalWidth, groupBottom = top + distilled.internalHeight;

        final CardBlueprint blueprint = template.getBlueprint();
        final CardTemplateDescriptor.TemplateImage templateImage = template.getImage();
        final DistilledCardTemplate.DistilledTemplateImage image = new DistilledCardTemplate.DistilledTemplateImage();
        // There is no image for METADATA_ONLY, for a missing blueprint or for a template without
        // an image. The group then keeps the whole content box, and the image's other fields keep
        // their defaults.
        image.isVisible = templateImage != null && blueprint != null && blueprint != CardBlueprint.METADATA_ONLY;
        if (image.isVisible) {
            image.backgroundColor = templateImage.backgroundColor;
            image.overlayColor = templateImage.overlayColor;
            // Image margins resolve against the content box.
            final int marginLeft = px(templateImage.margins.get(Layout.LEFT), distilled.internalWidth, metrics);
            final int marginRight = px(templateImage.margins.get(Layout.RIGHT), distilled.internalWidth, metrics);
            final int marginTop = px(templateImage.margins.get(Layout.TOP), distilled.internalHeight, metrics);
            final int marginBottom = px(templateImage.margins.get(Layout.BOTTOM), distilled.internalHeight, metrics);
            final int availableWidth = Math.max(0, distilled.internalWidth - marginLeft - marginRight);
            final int availableHeight = Math.max(0, distilled.internalHeight - marginTop - marginBottom);
            // Width over height; without one the image fills what is available.
            final double ratio = templateImage.aspectRatio;

            // These defaults are kept for FULL_IMAGE and when there is no ratio: the image fills
            // the content box inside its own margins.
            image.width = availableWidth;
            image.height = availableHeight;
            image.left = left + marginLeft;
            image.top = top + marginTop;
            // isVisible has already ensured that blueprint is not null, so this switch cannot
            // throw on a null value.
            switch (blueprint) {
                case IMAGE_ON_TOP:
                    if (ratio > 0) {
                        // The height follows the width. Example: 148 wide and 200 available in
                        // height with ratio 1.5 gives round(148 / 1.5) = 99 high; anything above
                        // 200 would be capped at 200.
                        image.height = Math.min(availableHeight, (int) Math.round(availableWidth / ratio));
                    }
                    // The group starts below the image and the image's bottom margin.
                    groupTop = image.top + image.height + marginBottom;
                    break;
                case IMAGE_ON_LEFT:
                    if (ratio > 0) {
                        // The width follows the height, capped at the available width.
                        image.width = Math.min(availableWidth, (int) Math.round(availableHeight * ratio));
                    }
                    groupLeft = image.left + image.width + marginRight;
                    break;
                case IMAGE_ON_RIGHT:
                    if (ratio > 0) {
                        image.width = Math.min(availableWidth, (int) Math.round(availableHeight * ratio));
                    }
                    // The image is right-aligned: its right edge sits marginRight inside the
                    // content box, and the group ends marginLeft before the image.
                    image.left = groupRight - marginRight - image.width;
                    groupRight = image.left - marginLeft;
                    break;
                default:
                    // FULL_IMAGE: the metadata group lies over the image.
                    break;
            }
            // Right and bottom are derived last, after a case may have moved or resized the image.
            image.right = image.left + image.width;
            image.bottom = image.top + image.height;
        }
        // Assigned even when the image is not visible, so distilled.image is never null after
        // distill.
        distilled.image = image;

        final CardTemplateDescriptor.MetadataGroup templateGroup = template.getMetadataGroup();
        final DistilledCardTemplate.DistilledMetadataGroup group = new DistilledCardTemplate.DistilledMetadataGroup();
        // The group's area, clamped at 0 when the image leaves no room.
        final int areaWidth = Math.max(0, groupRight - groupLeft);
        final int areaHeight = Math.max(0, groupBottom - groupTop);
        // Group margins resolve against the area the image leaves, not against the whole content
        // box.
        group.left = groupLeft + px(templateGroup.margins.get(Layout.LEFT), areaWidth, metrics);
        group.top = groupTop + px(templateGroup.margins.get(Layout.TOP), areaHeight, metrics);
        // Right and bottom never pass left and top, so the width and height below are never
        // negative. Example: a 148-wide area with 80px margins on each side gives right = left and
        // a width of 0.
        group.right = Math.max(group.left, groupRight - px(templateGroup.margins.get(Layout.RIGHT), areaWidth, metrics));
        group.bottom = Math.max(group.top, groupBottom - px(templateGroup.margins.get(Layout.BOTTOM), areaHeight, metrics));
        group.width = group.right - group.left;
        group.height = group.bottom - group.top;
        // Group padding resolves against the group's own size after its margins.
        group.paddingLeft = px(templateGroup.padding.get(Layout.LEFT), group.width, metrics);
        group.paddingRight = px(templateGroup.padding.get(Layout.RIGHT), group.width, metrics);
        group.paddingTop = px(templateGroup.padding.get(Layout.TOP), group.height, metrics);
        group.paddingBottom = px(templateGroup.padding.get(Layout.BOTTOM), group.height, metrics);
        group.backgroundColor = templateGroup.backgroundColor;
        group.align = templateGroup.align;

        // All three fields share this area inside the group's padding.
        final int fieldAreaWidth = Math.max(0, group.width - group.paddingLeft - group.paddingRight);
        final int fieldAreaHeight = Math.max(0, group.height - group.paddingTop - group.paddingBottom);
        // A field missing from the template stays null here.
        group.field1 = field(templateGroup.field1, fieldAreaWidth, fieldAreaHeight, metrics);
        group.field2 = field(templateGroup.field2, fieldAreaWidth, fieldAreaHeight, metrics);
        group.field3 = field(templateGroup.field3, fieldAreaWidth, fieldAreaHeight, metrics);
        distilled.metadataGroup = group;

        distilled.blueprint = blueprint;
        // Every value is set before the result is marked initialized, and the signal fires after
        // that, so its handlers see a complete result.
        distilled.initialized = true;
        distilled.distillationComplete.dispatch(null);
    }

    /**
     * Horizontal margins resolve against the field area's width, and vertical margins and padding
     * against its height. Horizontal padding resolves against the field's own width after its
     * margins.
     */
    private static DistilledCardTemplate.DistilledTextField field(CardTemplateDescriptor.TextField templateField, int areaWidth, int areaHeight,
            DisplayMetrics metrics) {
        if (templateField == null) {
            return null;
        }
        final DistilledCardTemplate.DistilledTextField field = new DistilledCardTemplate.DistilledTextField();
        field.backgroundColor = templateField.backgroundColor;
        field.fontFace = templateField.fontFace;
        field.fontColor = templateField.fontColor;
        field.align = templateField.align;

        // The font defaults to 12dp when none is given, and a percentage resolves against the
        // field area's height. The floor of 1px keeps the divisions below from dividing by zero.
        final int fontPx = Math.max(1, UiUtils.dimensionalStringToPx(templateField.fontSize, UiUtils.dpToPx(metrics, 12), areaHeight, metrics));
        // Converted back to sp. Example: 36px at a scaledDensity of 3 gives 12sp.
        field.fontSize = Math.round(fontPx / metrics.scaledDensity);
        // "auto" keeps the font's own spacing; otherwise leading is the line height.
        field.addedLineHeight = "auto".equals(templateField.leading) ? 0 : px(templateField.leading, fontPx, metrics) - fontPx;
        // Dividing the spacing in pixels by the font size in pixels gives ems. Example: 25% of a
        // 36px font is 9px, and 9 / 36 = 0.25em.
        field.letterSpacing = "auto".equals(templateField.letterSpacing) ? 0 : px(templateField.letterSpacing, fontPx, metrics) / (float) fontPx;

        field.marginLeft = px(templateField.margins.get(Layout.LEFT), areaWidth, metrics);
        field.marginRight = px(templateField.margins.get(Layout.RIGHT), areaWidth, metrics);
        field.marginTop = px(templateField.margins.get(Layout.TOP), areaHeight, metrics);
        field.marginBottom = px(templateField.margins.get(Layout.BOTTOM), areaHeight, metrics);
        // Only the width is derived here; no height is set for a field.
        field.width = Math.max(0, areaWidth - field.marginLeft - field.marginRight);
        field.paddingLeft = px(templateField.padding.get(Layout.LEFT), field.width, metrics);
        field.paddingRight = px(templateField.padding.get(Layout.RIGHT), field.width, metrics);
        // Vertical padding resolves against the area's height, because the field has no height of
        // its own.
        field.paddingTop = px(templateField.padding.get(Layout.TOP), areaHeight, metrics);
        field.paddingBottom = px(templateField.padding.get(Layout.BOTTOM), areaHeight, metrics);
        return field;
    }

    /**
     * Always returns an object. A missing border side keeps the DistilledBorder defaults.
     */
    private static DistilledCardTemplate.DistilledBorder border(CardTemplateDescriptor.Border templateBorder, int reference, DisplayMetrics metrics) {
        final DistilledCardTemplate.DistilledBorder border = new DistilledCardTemplate.DistilledBorder();
        if (templateBorder != null) {
            // The stroke resolves against the card width or height that the caller passes in.
            border.stroke = px(templateBorder.stroke, reference, metrics);
            border.color = templateBorder.color;
        }
        return border;
    }

    /**
     * A missing value is 0.
     */
    private static int px(String value, int reference, DisplayMetrics metrics) {
        // Passes 0 as the fallback, so a missing value counts as no space.
        return UiUtils.dimensionalStringToPx(value, 0, reference, metrics);
    }
}
