/*
 * Finds views the way a person would see them. onScreen walks the view tree from a root and skips
 * any subtree that isn't shown or has no visible rect. card and cardTitles build on onScreen and
 * identify each CardView by the first visible text lying inside its bounds. launch builds
 * CollectionActivity with Robolectric, by default from a launcher intent. draws and near compare
 * rendered pixels against a colour with a per-channel tolerance.
 */
package au.com.nordario.digital.virgindestinations.collectionview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.nordario.digital.virgindestinations.browseview.view.CardView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a person sees of the app: the views on screen, the cards and their titles. */
public final class Screen {

    /**
     * Private constructor: the class only holds static helpers.
     */
    private Screen() {
    }

    static CollectionActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume, so the returned activity is
        // showing.
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    public static CollectionActivity launch() {
        // MAIN with the LAUNCHER category is the intent a home screen sends to start the app.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CollectionActivity.class));
    }

    /** Views of a type that are shown and at least partly inside the window. */
    static <T extends View> List<T> onScreen(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Results are in depth-first order, parent before children, which is the order get(0)
        // callers and cardTitles rely on.
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // A view that isn't shown or is fully clipped prunes its whole subtree, so its children
        // are never collected, even if they are VISIBLE themselves.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (type.isInstance(view)) {
            // A matching view's children are still searched, so nested matches are returned as
            // well.
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The title (first text) of each card on screen. */
    static List<String> cardTitles(CollectionActivity activity) {
        List<String> titles = new ArrayList<>();
        for (CardView card : onScreen(activity.getWindow().getDecorView(), CardView.class)) {
            titles.add(title(card));
        }
        return titles;
    }

    /** The first text shown inside the card's bounds. */
    static String title(CardView card) {
        return firstText(card, card);
    }

    private static String firstText(View view, CardView card) {
        // Only TextViews that are VISIBLE and lie wholly within the card count; a text partly
        // outside the card is skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && inside(view, card)) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i), card);
                // An empty result means keep searching, so a TextView whose text is empty is
                // skipped as well.
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    private static boolean inside(View view, View outer) {
        int[] at = new int[2];
        int[] outerAt = new int[2];
        view.getLocationOnScreen(at);
        outer.getLocationOnScreen(outerAt);
        // Containment in screen coordinates, edges included: for example, a 100×20 text at (10,
        // 50) fits inside a 200×300 card at (0, 0).
        return at[0] >= outerAt[0] && at[1] >= outerAt[1] && at[0] + view.getWidth() <= outerAt[0] + outer.getWidth()
                && at[1] + view.getHeight() <= outerAt[1] + outer.getHeight();
    }

    /**
     * Whether the view, drawn as the screen draws it (native graphics), shows a pixel of the colour; each channel may
     * be off by up to 8, as pictures are decoded to 16-bit colour.
     */
    static boolean draws(View view, int colour) {
        // The view is rendered into an ARGB_8888 bitmap of its own size; a width or height of 0
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Samples every second pixel in each direction, a quarter of them, so a one-pixel line of
        // the colour can be missed.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (near(bitmap.getPixel(x, y), colour)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the pixel is the colour, each channel off by up to 8 (pictures are decoded to 16-bit colour). */
    public static boolean near(int pixel, int colour) {
        // Alpha is ignored; red, green and blue must each be within 8, inclusive.
        return Math.abs(Color.red(pixel) - Color.red(colour)) <= 8 && Math.abs(Color.green(pixel) - Color.green(colour)) <= 8
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 8;
    }

    /** The card on screen with the title, or null. */
    public static CardView card(CollectionActivity activity, String title) {
        for (CardView card : onScreen(activity.getWindow().getDecorView(), CardView.class)) {
            // Returns the first visible card, in onScreen order, whose title equals the argument
            // exactly.
            if (title.equals(title(card))) {
                return card;
            }
        }
        return null;
    }
}
