/*
 * Shows a dialog listing purchasable products and starts a store purchase for the row the user
 * taps. newInstance puts the product list into the arguments, and onCreateDialog reads it back and
 * feeds both the ProductAdapter and the click handler from the same list, so a row's position maps
 * straight to its product. Purchases are started with request code 100, and onActivityResult
 * passes results carrying that code to the store service. A "maybe later" button dismisses the
 * dialog.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.billing.Product;
import com.gartabex.npi.GartaBexAPI;

import java.io.Serializable;
import java.util.List;

public class EntitlementDialogFragment extends DialogFragment {
	private static final String TAG = "com.gartabex.android.fragment.EntitlementDialogFragment";
	private static final int BILLING_ACTIVITY_RESULT_KEY = 100;

	private static final String ARG_PRODUCTS = "com.gartabex.android.fragment.ARG_PRODUCTS";

	public static EntitlementDialogFragment newInstance( List<Product> products ) {
		EntitlementDialogFragment dialog = new EntitlementDialogFragment();

		Bundle args = new Bundle();
		// Only a Serializable list is stored (an ArrayList is); otherwise nothing is saved under
		// ARG_PRODUCTS and onCreateDialog reads back null.
		if ( products instanceof Serializable ) {
			args.putSerializable( ARG_PRODUCTS, (Serializable) products );
		}
		dialog.setArguments( args );

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results with the request code used when a purchase is started here are forwarded;
		// any other code is ignored.
		if ( BILLING_ACTIVITY_RESULT_KEY == requestCode ) {
			GartaBexAPI gartabexApi = ( (GartaBexApplication) getActivity().getApplicationContext() ).getGartaBexAPI();
			gartabexApi.getStoreService().handleResult( requestCode, resultCode, intent );
		}
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		
		final List<Product> products = (List<Product>) getArguments().getSerializable( ARG_PRODUCTS );
		
		View view = getActivity().getLayoutInflater().inflate( R.layout.fragment_dialog_app_to_pstn_entitlements, null);

		ListView list = (ListView) view.findViewById( R.id.list );
		ProductAdapter productListAdapter = new ProductAdapter( getActivity(), products );
		list.setAdapter( productListAdapter );
		list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter shows the same list in the same order, so the tapped position picks
				// the product shown in that row.
				final Product product = products.get( position );
				GartaBexAPI gartabexApi = ( (GartaBexApplication) getActivity().getApplicationContext() ).getGartaBexAPI();

				// Recurring products go through the subscription purchase and all others through
				// the consumable purchase, both with request code 100 so onActivityResult can pick
				// up the result.
				if ( product.isRecurring() ) {
					gartabexApi.getStoreService().makeSubscriptionPurchase( getActivity(), product, BILLING_ACTIVITY_RESULT_KEY );
				} else {
					gartabexApi.getStoreService().makeConsumablePurchase( getActivity(), product, BILLING_ACTIVITY_RESULT_KEY );
				}
			}
		} );
		
		Button maybeButton = (Button) view.findViewById( R.id.button_maybe_later );
		maybeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Unlike dismiss, this does not throw if the host's state has already been saved.
				dismissAllowingStateLoss();
			}
		} );

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle( R.string.title_app_to_pstn_entitlement );
		builder.setView( view );

		return builder.create();

	}

	/**
	 * Adapter over the given product list; an item's id is simply its position.
	 */
	private class ProductAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private Context context;
		private final List<Product> products;

		private ProductAdapter( Context mContext, List<Product> products ) {
			this.context = mContext;
			this.products = products;
			this.inflater =  (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public int getCount() {
			return products.size();
		}

		@Override
		public Object getItem( int position ) {
			return products.get( position );
		}

		@Override
		public long getItemId( int index ) {
			return index;
		}

		/**
		 * Reuses a recycled row when one is passed in, taking its holder from the view tag set
		 * when it was first inflated. For a product named "Credits" priced "4.99" in "USD", the
		 * row reads "Credits - 4.99 USD".
		 */
		@Override
		public View getView( int position, View productRowView, ViewGroup parent ) {
			ProductViewHolder holder = null;

			if ( productRowView == null ) {
				productRowView = inflater.inflate( R.layout.product_dialog_list_item, null );
				holder = new ProductViewHolder();

				holder.productView = (TextView) productRowView.findViewById( R.id.textview_product );
				productRowView.setTag( holder );
			} else {
				holder = (ProductViewHolder) productRowView.getTag();
			}

			Product product = products.get( position );
			holder.productView.setText( product.getName() + " - " + product.getDisplayPrice() + " " + product.getCurrency()  );

			return productRowView;
		}

		private class ProductViewHolder {
			private TextView productView;
		}
	}
}
