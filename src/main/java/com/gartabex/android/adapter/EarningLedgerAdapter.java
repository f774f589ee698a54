/*
 * Shows a list of balance ledger entries, one row per entry, with a coloured trend icon, the
 * amount, a timestamp and a source label. Entries arrive through addLedgers, which appends them to
 * the adapter's own list and refreshes every row. onBindViewHolder picks the colour and icon from
 * the entry's action, formats the amount as dollars or cents with getFormattedAmount, and maps the
 * type code to a string resource with getExplanationType. The activity is used for colour,
 * drawable and string lookups, so it must stay valid while rows are bound.
 */
package com.gartabex.android.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.util.DateUtil;
import com.gartabex.network.responses.EarningLedgerResponse;

import java.util.ArrayList;
import java.util.List;

public class EarningLedgerAdapter extends RecyclerView.Adapter<EarningLedgerAdapter.LedgerViewHolder> {

    /**
     * Caches the four row views found in the inflated layout, so binding does no view lookups.
     */
    public class LedgerViewHolder extends RecyclerView.ViewHolder {
        private TextView amountTextView;
        private AppCompatImageView trendIcon;
        private TextView timestampTextView;
        private TextView partnerTextView;

        public LedgerViewHolder(View itemView) {
            super(itemView);
            amountTextView = (TextView) itemView.findViewById(R.id.credits_amount_textView);
            trendIcon = (AppCompatImageView) itemView.findViewById(R.id.trend_imageView);
            timestampTextView = (TextView) itemView.findViewById(R.id.earning_timestamp_textView);
            partnerTextView = (TextView) itemView.findViewById(R.id.earning_type_textView);
        }
    }

    private final LayoutInflater layoutInflater;
    private final Activity activity;

    /**
     * Owned by the adapter: it starts empty and only grows through addLedgers.
     */
    private List<EarningLedgerResponse.BalanceLedger> ledger;

    public EarningLedgerAdapter(Activity activity, LayoutInflater inflater) {
        this.layoutInflater = inflater;
        this.activity = activity;
        ledger = new ArrayList<>();
    }

    @Override
    public LedgerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.adapater_ledger_view, parent, false);
        return new LedgerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LedgerViewHolder holder, int position) {
        EarningLedgerResponse.BalanceLedger ledgerItem = ledger.get(position);

        // Only an action of DECREMENT, in any letter case, counts as money going out. Every other
        // action, including unknown ones, gets the green upward trend. Both branches set the tint,
        // the icon and the amount colour, so a recycled row never keeps the previous entry's
        // colours.
        if (ledgerItem.getAction().equalsIgnoreCase("DECREMENT")) {
            int redColor = ContextCompat.getColor(activity, R.color.message_status_error);

            holder.trendIcon.setColorFilter(redColor);
            holder.trendIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_trending_down));

            holder.amountTextView.setTextColor(redColor);
        } else {
            int greenColor = ContextCompat.getColor(activity, R.color.presence_online);

            holder.trendIcon.setColorFilter(greenColor);
            holder.trendIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_trending_up));

            holder.amountTextView.setTextColor(greenColor);
        }

        // Get formatted ledger amount
        String formattedEarnings = getFormattedAmount(ledgerItem.getAmount());
        holder.amountTextView.setText(formattedEarnings);

        // Get formatted timestamp
        holder.timestampTextView.setText(DateUtil.getLedgerTimestamp(activity, ledgerItem.getCreatedDate()));

        // Get Type of income (source)
        String explanationType = getExplanationType(ledgerItem.getType());

        holder.partnerTextView.setText(explanationType);

    }

    /**
     * Maps a ledger type code to a localised label, ignoring case, so "paid" and "PAID" give the
     * same label. A null or empty type, or any code not listed, yields an empty string, which
     * leaves the label blank instead of showing the raw code.
     */
    private String getExplanationType(String earningType) {

        if(TextUtils.isEmpty(earningType)){
            return "";
        } else if ("PAID".equalsIgnoreCase(earningType)) {
            return activity.getString(R.string.paid_earning_type);
        } else if ("EARNED".equalsIgnoreCase(earningType)) {
            return activity.getString(R.string.earn_earning_type);
        } else if ("INCENTIVIZED".equalsIgnoreCase(earningType)) {
            return activity.getString(R.string.incentivized_earning_type);
        } else if ("CS".equalsIgnoreCase(earningType)) {
            return activity.getString(R.string.cs_earning_type);
        } else if ("PROMOTIONAL".equalsIgnoreCase(earningType)) {
            return activity.getString(R.string.promotional_earning_type);
        } else if ("TRIAL".equalsIgnoreCase(earningType)) {
            return activity.getString(R.string.trial_earning_type);
        } else if ("CALL".equalsIgnoreCase(earningType)) {
            return activity.getString(R.string.phone_call_type);
        } else if ("SWAP".equalsIgnoreCase(earningType)) {
            return activity.getString(R.string.more_credit_swap);
        } else {
            return "";
        }
    }

    /**
     * Amounts of one or more are shown as dollars with two decimals, and anything below one as
     * whole cents. For example, 12.5 gives "$12.50", 1 gives "$1.00", 0.45 gives "45¢", 0 gives
     * "0¢", and 0.999 gives "100¢" because %.0f rounds. String.format uses the default locale, so
     * the decimal separator follows the device.
     */
    private String getFormattedAmount(double credits) {
        String formattedEarnings;
        if (credits >= 1) {
            formattedEarnings = "$".concat(String.format("%.2f", credits));
        } else {
            formattedEarnings = String.valueOf(String.format("%.0f", (credits * 100)));
            formattedEarnings = formattedEarnings.concat("\u00A2");
        }

        return formattedEarnings;
    }

    @Override
    public int getItemCount() {
        return ledger.size();
    }

    /**
     * Appends rather than replaces, so passing the same page twice lists those entries twice. The
     * elements are copied into the adapter's list, and every visible row is rebound afterwards.
     */
    public void addLedgers(final List<EarningLedgerResponse.BalanceLedger> ledgers) {
        this.ledger.addAll(ledgers);
        notifyDataSetChanged();
    }

}
