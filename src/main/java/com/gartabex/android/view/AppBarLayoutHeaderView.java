/*
 * Builds a vertical two-line header in code, with no layout file: a medium-size title over a small
 * subtitle. bindTo fills the title with the persona's display text and the subtitle with the
 * email, hiding the subtitle when there is no email.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.util.TextUtil;
import com.gartabex.data.Persona;
import com.gartabex.npi.GartaBexAPI;

/**
 * Profile header shown in the collapsing app bar: the person's name over their email.
 */
public class AppBarLayoutHeaderView extends LinearLayout {

    private final TextView title;
    private final TextView subtitle;

    public AppBarLayoutHeaderView(Context context) {
        this(context, null);
    }

    public AppBarLayoutHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        subtitle = new TextView(context);
        subtitle.setTextAppearance(context, android.R.style.TextAppearance_Small);
        // The views are added in this order so the title sits above the subtitle in the vertical
        // layout.
        addView(title);
        addView(subtitle);
    }

    public void bindTo(GartaBexAPI gartaBexAPI, String email, Persona persona) {
        // A null persona shows the unknown-contact string directly; otherwise TextUtil receives
        // that same string as its fallback.
        title.setText(persona == null ? getContext().getString(R.string.unknown_contact)
                : TextUtil.getContactDisplayString(persona, getContext().getString(R.string.unknown_contact)));
        subtitle.setText(email);
        // GONE rather than INVISIBLE, so a null or empty email takes no space and the title stands
        // alone.
        subtitle.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
    }
}
