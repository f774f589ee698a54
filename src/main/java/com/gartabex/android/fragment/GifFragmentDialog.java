/*
 * Shows an animated GIF in a dialog without a title bar. getInstance stores a message string in
 * the arguments. onCreateDialog builds the dialog right away and asks the application's image
 * loader service to fetch the GIF file for that message. The callback then wraps the file in a
 * GifDrawable and puts it into the view.
 */
package com.gartabex.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Window;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.interfaces.GifCallback;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifFragmentDialog extends DialogFragment {


    /**
     * The string is stored under the "gif" key, which onCreateDialog reads back.
     */
    public static GifFragmentDialog getInstance(@NonNull String gifMessage){
        GifFragmentDialog fragmentDialog = new GifFragmentDialog();
        Bundle bundle = new Bundle();
        bundle.putString("gif",gifMessage);
        fragmentDialog.setArguments(bundle);
        return fragmentDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(),android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_gif_preview);
        final GifImageView gifImageView = (GifImageView) dialog.findViewById(R.id.gif_view);
        String argument = getArguments().getString("gif");
        GartaBexApplication portApplication = (GartaBexApplication) getActivity().getApplication();
        // The dialog is returned before loading completes. The view stays empty until onSuccess
        // runs, and stays empty if onFailure is called or the file cannot be decoded.
        portApplication.getGartaBexAPI().getImageLoaderService().getImageGifFromMessage(argument, new GifCallback() {

            @Override
            public void onSuccess(File file) {
                try {
                    // GifDrawable throws IOException for a file it cannot read; the error is only
                    // printed, and the view keeps no image.
                    GifDrawable gifDrawable = new GifDrawable(file);
                    gifImageView.setImageDrawable(gifDrawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {

            }
        });
        return dialog;
    }
}
