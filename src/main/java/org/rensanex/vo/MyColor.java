/*
 * Wraps one iText BaseColor, built from red, green and blue values or taken as given.
 */
package org.rensanex.vo;

import com.itextpdf.text.BaseColor;

public class MyColor {
    private final BaseColor baseColor;

    public MyColor(int r, int g, int b) {
        baseColor = new BaseColor(r, g, b);
    }

    /**
     * Keeps the passed reference itself; nothing is copied or checked.
     */
    public MyColor(BaseColor baseColor) {
        this.baseColor = baseColor;
    }

    public BaseColor getBaseColor() {
        return baseColor;
    }
}
