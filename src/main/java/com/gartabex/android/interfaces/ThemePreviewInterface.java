package com.gartabex.android.interfaces;

/**
 * Theme picker, told which theme or button colour was tapped.
 */
public interface ThemePreviewInterface {

    void themeSelected(String themeKey);

    void fabColorSelected(String colorKey);
}
