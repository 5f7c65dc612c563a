// Stand-in for AttributionPresenter (com.franmontiel:AttributionPresenter, not served):
// showDialog(title) shows an AlertDialog listing each attribution: its name, copyright notices,
// licence names and website.
package com.franmontiel.attributionpresenter;

import android.app.AlertDialog;
import android.content.Context;

import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.License;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds one plain-text entry per attribution and shows them in an AlertDialog whose items have no
 * click listener, so tapping an entry does nothing.
 */
public class AttributionPresenter {

    private final Context context;
    private final List<Attribution> attributions;

    private AttributionPresenter(Context context, List<Attribution> attributions) {
        this.context = context;
        this.attributions = attributions;
    }

    public void showDialog(String title) {
        CharSequence[] items = new CharSequence[attributions.size()];
        for (int i = 0; i < items.length; i++) {
            Attribution attribution = attributions.get(i);
            StringBuilder text = new StringBuilder(attribution.getName());
            for (String notice : attribution.getCopyrightNotices()) text.append('\n').append(notice);
            for (License license : attribution.getLicenses()) text.append('\n').append(license.getName());
            if (attribution.getWebsite() != null) text.append('\n').append(attribution.getWebsite());
            items[i] = text;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static class Builder {

        private final Context context;
        private final List<Attribution> attributions = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addAttributions(Attribution... attributions) {
            this.attributions.addAll(Arrays.asList(attributions));
            return this;
        }

        public AttributionPresenter build() {
            return new AttributionPresenter(context, attributions);
        }
    }
}
