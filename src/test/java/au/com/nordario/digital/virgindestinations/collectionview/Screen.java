package au.com.nordario.digital.virgindestinations.collectionview;

import android.content.Intent;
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
final class Screen {

    private Screen() {
    }

    static CollectionActivity launch(Intent intent) {
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    static CollectionActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CollectionActivity.class));
    }

    /** Views of a type that are shown and at least partly inside the window. */
    static <T extends View> List<T> onScreen(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (type.isInstance(view)) {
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

    static String title(CardView card) {
        return firstText(card);
    }

    private static String firstText(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /** The card on screen with the title, or null. */
    static CardView card(CollectionActivity activity, String title) {
        for (CardView card : onScreen(activity.getWindow().getDecorView(), CardView.class)) {
            if (title.equals(title(card))) {
                return card;
            }
        }
        return null;
    }
}
