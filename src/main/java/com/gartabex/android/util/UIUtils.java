/*
 * Static helpers for Android screens: typeface loading, theme attribute and dimension lookups,
 * keyboard and visibility control, avatar tiles built from initials and colors, drawable tinting,
 * last-seen text, rating icon arrays and price labels. Fonts go through getFont, which shares one
 * soft-reference cache guarded by its own lock. Avatar colors flow from createCharacterDrawable
 * into getRandomColor, which sums an address's characters so the same address always maps to the
 * same color. The color list is read from resources once and kept in a static field. Every method
 * is static and holds no per-call state beyond those two caches.
 */
package com.gartabex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.billing.Product;
import com.gartabex.contacts.ContactsService;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class UIUtils {

	public static final String TAG = "UIUtils";

	public static final int RESOURCE_NOT_FOUND = -1;

	/** The Constant fontCache. */
	private static final Hashtable<String, SoftReference<Typeface>> fontCache = new Hashtable<>();

	/**
	 * Loaded lazily by getRandomColor on first use and kept for the life of the process; each
	 * entry must be a string Color.parseColor accepts.
	 */
	private static String[] bubbleColorArray;

	/**
	 * Sets the custom font.
	 *
	 * @param textView
	 *            the text view
	 * @param ctx
	 *            the ctx
	 * @param attributeSet
	 *            the attribute set
	 * @param styleable
	 *            the styleable
	 * @param fontSourceId
	 *            the font source id
	 */
	public static void setCustomFont(View textView, Context ctx,
	        AttributeSet attributeSet, int[] styleable, int fontSourceId) {
		// If the attribute is absent, getString returns null and the overload below returns false
		// without touching the view; the array is recycled either way.
		TypedArray attributeArray = ctx.obtainStyledAttributes(attributeSet,
		        styleable);
		String customFont = attributeArray.getString(fontSourceId);
		setCustomFont(textView, ctx, customFont);
		attributeArray.recycle();
	}

	public static boolean setCustomFont(View textView, Context ctx,
	        String asset) {
		// Null or empty asset names leave the view's current typeface untouched.
		if (TextUtils.isEmpty(asset)) {
			return false;
		}

		// A missing asset makes Typeface.createFromAsset throw; any such exception is logged and
		// reported as false rather than propagated.
		try {
			Typeface tf = getFont(ctx, asset);
			if (textView instanceof TextView) {
				((TextView) textView).setTypeface(tf);
			} else {
				((Button) textView).setTypeface(tf);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
			return false;
		}

		return true;
	}

	public static Typeface getFont(Context context, String name) {
		// The lookup and the put happen under one lock so two threads asking for the same font do
		// not both read it from assets.
		synchronized (fontCache) {
			SoftReference<Typeface> typeface = fontCache.get(name);

			// A reference whose typeface has been collected is treated as a miss and replaced
			// below.
			if (typeface != null && typeface.get() != null) {
				return typeface.get();
			}

			// Names are relative to the "fonts/" assets folder, so "Roboto.ttf" loads
			// "fonts/Roboto.ttf".
			Typeface fontToCache = Typeface.createFromAsset(context.getAssets(),
			        "fonts/" + name);

			fontCache.put(name, new SoftReference<>(fontToCache));
			return fontToCache;
		}
	}

	/**
	 * Get the color value of a theme attribute.
	 *
	 * @param context
	 *            used to get the theme
	 * @param attribute
	 *            int reference for the attribute
	 * @return color
	 */
	public static int getColorValueFromAttr(Context context, int attribute) {
		if (context != null) {
			TypedValue typedValue = new TypedValue();
			// The final true resolves references, so data holds the color value itself rather than
			// a resource id; without a context the method returns -1.
			context.getTheme().resolveAttribute(attribute, typedValue, true);
			return typedValue.data;
		}
		return -1;
	}

	/**
	 * Sets the soft keyboard visible.
	 *
	 * @param context
	 *            the context
	 * @param view
	 *            the view
	 * @param show
	 *            the show
	 */
	@SuppressWarnings("deprecation")
	public static void setSoftKeyboardVisible(Context context, final View view,
	        boolean show) {

		if (view == null || context == null) {
			Logger.debug(
			        TAG,
			        "setSoftKeyboardVisible -- view is null OR context is null");
			return;
		}

		final InputMethodManager imm = (InputMethodManager) context
		        .getSystemService(Context.INPUT_METHOD_SERVICE);

		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly; hiding needs the
		// view's window token, so the view must be attached for that branch to take effect.
		if (show && imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		} else if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			Logger.debug(TAG,
			        "setSoftKeyboardVisible -- InputMethodManager is null");
		}
	}

	/**
	 * Produces a random color from an address string or completely random
	 * choice
	 *
	 * @return the random color referenced sum(address) % colorArrayLength
	 */
	public static int getRandomColor(Context context, String address) {

		if (bubbleColorArray == null) {
			bubbleColorArray = context.getResources().getStringArray(
			        R.array.bubble_colors);
		}

		if (address != null) {
			// Sum of character codes modulo the list length, e.g. "ab" gives 97 + 98 = 195, and
			// with eight colors 195 % 8 = 3 selects the fourth entry.
			int number = getTextValue(address);
			return Color.parseColor(bubbleColorArray[number
			        % bubbleColorArray.length]);
		} else {
			// With no address the pick is random, so repeated calls may return different colors.
			Random rand = new Random();
			return Color.parseColor(bubbleColorArray[rand.nextInt(bubbleColorArray.length)]);
		}
	}

	/**
	 * Gets the text value.
	 */
	private static int getTextValue(String address) {
		char[] tempChars = address.toCharArray();
		int total = 0;
		for (char tempChar : tempChars) {
			total += tempChar;
		}
		return total;
	}

	/**
	 * Convert pixels to dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is the scale factor, e.g. 320 dpi gives 2.0, so 100 px becomes 50 dp.
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * Method that gets the presence text of a Persona by creating the last seen
	 * string from the given last seen minutes.
	 *
	 * @param persona
	 *            the persona
	 * @param context
	 *            the context
	 * @param service
	 *            the service
	 * @return - string indicating the last seen of the Persona.
	 */
	public static String getPresenceText(Persona persona, Context context,
	        ContactsService service) {
		// The service decides online state and last-seen minutes; Integer.MAX_VALUE from it means
		// no known time.
		if (persona == null) {
			return context.getResources().getString(R.string.last_seen_unknown);
		} else if (service.isPersonaOnline(persona)) {
			return context.getResources().getString(R.string.last_seen_online);
		} else {
			int minutesSinceLastSeen = service.getPersonaLastSeenMinutes(persona);
			if (minutesSinceLastSeen == Integer.MAX_VALUE) {
				return context.getResources().getString(R.string.last_seen_unknown);
			} else if (minutesSinceLastSeen <= 0) {
				return context.getResources().getString(R.string.last_seen_just_now);
			} else if (minutesSinceLastSeen < 60) {
				return context.getResources().getQuantityString(R.plurals.last_seen_x_minutes_ago,
				        minutesSinceLastSeen,
				        minutesSinceLastSeen);
			} else if (minutesSinceLastSeen < 1440) {
				int hoursAgo = (minutesSinceLastSeen / 60);
				return context.getResources()
				        .getQuantityString(R.plurals.last_seen_x_hours_ago, hoursAgo, hoursAgo);
			} else if (minutesSinceLastSeen < 10080) {
				int daysAgo = (minutesSinceLastSeen / 60 / 24);
				return context.getResources().getQuantityString(R.plurals.last_seen_x_days_ago,
				        daysAgo,
				        daysAgo);
			} else {
				int weeksAgo = (minutesSinceLastSeen / 60 / 24 / 7);
				return context.getResources().getQuantityString(R.plurals.last_seen_x_weeks_ago,
				        weeksAgo,
				        weeksAgo);
			}
		}
	}

	public static int convertDpToPx(Context context, int dp) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Uses the float density and truncates, e.g. 10 dp at density 1.5 gives 15 px and 3 dp
		// gives 4 px, not 4.5.
		return (int)(dp * metrics.density);
	}

	/**
	 * Converts a dp value to pixels using the device's density metrics
	 *
	 * @param dp the dp
	 * @param context the context
	 * @return float
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Same scale as convertPixelsToDp in the other direction, kept as a float without
		// rounding.
		return dp * (metrics.densityDpi / 160f);
	}

	public static List<String> getAvatarUrls(Persona persona) {
		if (persona == null) {
			// Null input returns null, not an empty list.
			return null;
		}

		List<String> avatarList = new ArrayList<>();
		if (persona instanceof Contact) {
			Contact contact = (Contact) persona;
			ContactMethod jidContactMethod = contact.getJidContactMethod();
			Persona contactPersona = jidContactMethod != null
			        ? jidContactMethod.getPersona() : null;

			// For a Contact, the avatar of the persona behind its JID contact method wins; local
			// avatars are used only when that yields nothing.
			if (contactPersona != null
			        && !TextUtils.isEmpty(contactPersona.getAvatarUrl())) {
				avatarList.add(contactPersona.getAvatarUrl());
			}

			Logger.debug(TAG, "Before local avatars " + avatarList);

			if (avatarList.isEmpty() && contact.getLocalAvatars() != null) {
				// Local avatars are added from last to first, so the final array entry comes first
				// in the list.
				for (int index = contact.getLocalAvatars().length - 1; index >= 0; index--) {
					avatarList.add(contact.getLocalAvatars()[index]);
				}
			}
		} else {
			// Non-Contact personas contribute their avatar URL as is, even when it is null or
			// empty.
			avatarList.add(persona.getAvatarUrl());
		}
		return avatarList;
	}

	/**
	 * Creates a character drawable for the given persona
	 */
	public static CharacterDrawable createCharacterDrawable(Persona persona, Context context, boolean useCircularTileGridView) {
		String address = null;
		// The color key is the JID address, else a Contact's lookup key; the same key always gives
		// the same color.
		ContactMethod contactMethod = persona != null ? persona.getJidContactMethod() : null;
		if (contactMethod != null) {
			address = contactMethod.getAddress();
		} else if (persona instanceof Contact) {
			address = ((Contact)persona).getContactLookupKey();
		}

		// When no key is found, the tile shows just the first character of the first contact
		// method's address, or "U" from "Unknown", colored by that fallback string.
		if (Util.isEmpty(address)) {
			if (persona != null && persona.getContactMethods() != null && !persona.getContactMethods().isEmpty()) {
				address = persona.getContactMethods().get(0).getAddress();
			} else {
				address = "Unknown";
			}
			int color = getRandomColor(context, address);
			return new CharacterDrawable(context, address.substring(0, 1), color, useCircularTileGridView);
		} else {
			int color = getRandomColor(context, address);
			// With a key, the tile text is the initials of the display name, falling back to the
			// unknown-contact string, while the color still comes from the key.
			return new CharacterDrawable(context, getInitialCharacters(TextUtil.getContactDisplayString(persona, context.getString(R.string.unknown_contact))), color, useCircularTileGridView);
		}
	}

	/**
	 * Creates a representative drawable for a given String object
	 */
	public static CharacterDrawable createCharacterDrawable(String address, Context context, boolean useCircularTileGridView) {
		int color = getRandomColor(context, address);
		return new CharacterDrawable(context, getInitialCharacters(address), color, useCircularTileGridView);
	}

	private static String getInitialCharacters(String address) {
		if (PhoneUtils.isValidPhoneNumber(address)) {
			// Phone numbers show their last four characters, e.g. "5551234567" becomes "4567";
			// shorter numbers are shown whole.
			return address.length() >= 4 ? address.substring(address.length() - 4) : address;
		} else {
            String result;
			if (address != null) {
                // Otherwise the first character of each space-separated word is kept, e.g. "Ada
                // Lovelace" gives "AL"; runs of spaces yield empty words, which are skipped.
                String[] words = address.split(" ");
                StringBuffer sb = new StringBuffer();
                for (String word : words) {
                    if (!TextUtils.isEmpty(word)) {
                        char firstCharacter = word.charAt(0);
                        sb.append(firstCharacter);
                    }
                }
                result = sb.toString();
            } else {
                // A null address shows "??".
                result = "??";
            }
            return result;
		}
	}

	/**
	 * Creates a tinted drawable
	 * @param context used to get the drawable resources
	 * @param drawableId resource id of the drawable you want to tint
	 * @param tintColor the color to tint the drawable
	 */
	public static Drawable createTintedDrawable(Context context, @DrawableRes int drawableId, @ColorInt int tintColor) {
		Drawable result = context.getResources().getDrawable(drawableId);
		if (result != null) {
			// mutate gives this drawable its own state, so tinting does not change other drawables
			// loaded from the same resource.
			final Drawable newDrawable = result.mutate();
			if (newDrawable != null) {
				result = newDrawable;
			}
			// Only on API 21 exactly are layer drawables tinted layer by layer; on every other
			// version, and for other drawables, the whole drawable is wrapped and tinted at once.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
			        && result instanceof LayerDrawable) {
				LayerDrawable layerDrawable = (LayerDrawable) result;
				for(int index = 0; index < layerDrawable.getNumberOfLayers(); index++) {
					Drawable drawable = layerDrawable.getDrawable(index);
					if (drawable != null) {
						int oldId = layerDrawable.getId(index);
						// The layer gets a temporary fixed id so setDrawableByLayerId can replace
						// exactly this layer with its tinted copy, then the original id is put
						// back; this relies on no other layer using the temporary id.
						int newId = 0xdeadc0de;
						layerDrawable.setId(index, newId);
						Drawable tintedDrawable = DrawableCompat
						        .wrap(drawable.mutate());
						DrawableCompat.setTint(tintedDrawable, tintColor);
						layerDrawable.setDrawableByLayerId(newId, tintedDrawable);
						layerDrawable.setId(index, oldId);
					}
				}
			} else {
			    // wrap may return a different object, so the wrapped drawable is the one tinted
			    // and returned.
			    result = DrawableCompat.wrap(result);
			    DrawableCompat.setTint(result, tintColor);
			}
		}
		return result;
	}

    /**
     * Creates a tinted drawable
     * @param context used to get the drawable resources
     * @param drawable to tint
     * @param tintColor the color to tint the drawable
     */
    public static Drawable createTintedColorDrawable(Context context, Drawable drawable, @ColorInt int tintColor) {
        // Same steps as createTintedDrawable but on a supplied drawable; the context is not used,
        // and a null drawable is returned as null.
        Drawable result = drawable;
        if (result != null) {
            final Drawable newDrawable = result.mutate();
            if (newDrawable != null) {
                result = newDrawable;
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                    && result instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) result;
                for(int index = 0; index < layerDrawable.getNumberOfLayers(); index++) {
                    Drawable drawabla = layerDrawable.getDrawable(index);
                    if (drawabla != null) {
                        int oldId = layerDrawable.getId(index);
                        int newId = 0xdeadc0de;
                        layerDrawable.setId(index, newId);
                        Drawable tintedDrawable = DrawableCompat
                                .wrap(drawabla.mutate());
                        DrawableCompat.setTint(tintedDrawable, tintColor);
                        layerDrawable.setDrawableByLayerId(newId, tintedDrawable);
                        layerDrawable.setId(index, oldId);
                    }
                }
            } else {
                result = DrawableCompat.wrap(result);
                DrawableCompat.setTint(result, tintColor);
            }
        }
        return result;
    }

    /**
     * Manually smooth scrolling. On API level 14 and 15 the list is nudged first.
     */
    public static void smoothScrollToPosition(final ListView listView, final int listSize, final int animationDuration) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // On API 14 and 15 a zero-duration scroll by -1 pixel runs first, before the real
            // scroll is posted.
            listView.smoothScrollBy(-1, 0);
        }
        // Posting delays the scroll until the view's queued work has run; smoothScrollBy takes a
        // distance in pixels, so listSize is scrolled as pixels.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollBy(listSize, animationDuration);
            }
        });
    }

    /**
     * @return actionBarHeight of 0 if not found
     */
    public static int getActionBarHeight(Resources.Theme theme, Resources resources) {
        return getActionBarHeight(theme, resources, 0);
    }

    public static int getActionBarHeight(Resources.Theme theme, Resources resources, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        int actionBarHeight = defaultValue;
        // The platform actionBarSize attribute is tried first, then the app's own
        // R.attr.actionBarSize; the resolved dimension is converted to whole pixels with the
        // current display metrics.
        if (theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            Logger.debug("getActionBarHeight()", String.valueOf(TypedValue.complexToDimensionPixelSize(typedValue.data, resources.getDisplayMetrics())));
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.getDisplayMetrics());
        } else if (theme.resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
            Logger.debug("getActionBarHeight()", String.valueOf(TypedValue.complexToDimensionPixelSize(typedValue.data, resources.getDisplayMetrics())));
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, resources.getDisplayMetrics());
        } else {
            Logger.debug("getActionBarHeight()", String.valueOf(actionBarHeight));
        }
        return actionBarHeight;
    }

	public static double getScreenHeightInDp(Activity activity, double sizeInInches) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Multiplies the inch count by the density in dots per inch, e.g. 2 inches at 320 dpi
		// returns 640.0.
		return sizeInInches * dm.densityDpi;
	}

	public static double getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int dpi = dm.densityDpi;
		// Pixels divided by dots per inch gives inches, e.g. 1080 px at 480 dpi is 2.25.
		return width / (double) dpi;
	}

	public static double getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int dpi = dm.densityDpi;
        // Same calculation as getScreenWidth on the height, e.g. 1920 px at 480 dpi is 4.0.
        return height / (double) dpi;
    }

	public static double getScreenSize(Activity activity) {
		double width = UIUtils.getScreenWidth(activity);
		double height = UIUtils.getScreenHeight(activity);

		double xInchesSquared = Math.pow(width, 2);
		double yInchesSquared = Math.pow(height, 2);

		// Diagonal by Pythagoras, e.g. 2.25 and 4.0 give the square root of 21.0625, about 4.59.
		return Math.sqrt(xInchesSquared + yInchesSquared);
	}

	public static void setVisibility(final View view, final int visibility) {
		if(view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Always five drawable ids: whole stars first, one half star for any fractional part, then
	 * empty ones, e.g. 3.5 gives full, full, full, half, empty; ratings from 0 to 5 fit the array.
	 */
	public static int[] getRatingArray(double rating) {
		int[] resourceArray = new int[5];
		int index = 0;
		for (; index < (int) rating; index++) {
			resourceArray[index] = R.drawable.ic_native_rating_full;
		}
		if (Math.floor(rating) != rating) {
			resourceArray[index] = R.drawable.ic_native_rating_half;
			index++;
		}
		for (; index < 5; index++) {
			resourceArray[index] = R.drawable.ic_native_rating_empty;
		}
		return resourceArray;
	}

	public static String getProductPrice(final Context context, final Product product) {
		BigDecimal displayPrice = product.getDisplayPrice();
		String productPrice = null;
		try {
			// Currency.getInstance throws for codes it does not know; that is logged and the app's
			// CurrencyUtil lookup is tried instead.
			Currency currency = Currency.getInstance(product.getCurrency());
			productPrice = currency.getSymbol();
		} catch (IllegalArgumentException e) {
			Logger.error(TAG, e);
		}
		if (TextUtils.isEmpty(productPrice)) {
			productPrice = CurrencyUtil.getCurrencySymbolForCode(product.getCurrency());
		}

		// If Price is Less Than $1
		if (displayPrice.compareTo(BigDecimal.ONE) == -1 && displayPrice.compareTo(BigDecimal.ZERO) == 1) {
			// Prices strictly between 0 and 1 are shown as cents with the cent sign, e.g. 0.99
			// becomes "99"; the format string gets the amount first and the symbol second here.
			productPrice = String.format(context.getString(R.string.label_consumable_price),
			        displayPrice.movePointRight(2).toString(),
			        "\u00A2");
		} else {
			// All other prices, including zero and exactly 1, pass the symbol first and the plain
			// decimal amount second.
			productPrice = String.format(context.getString(R.string.label_consumable_price),
			        productPrice,
			        displayPrice.toString());
		}

		return productPrice;
	}
}
