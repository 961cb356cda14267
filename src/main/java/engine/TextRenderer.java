/*
 * Keeps one shared text renderer that measures and draws characters through an AdaFont, scaling
 * glyphs from the base size given at creation. create must run once before getInstance returns a
 * renderer; later create calls only print a message. configure sets the scale, line height, colors
 * and outline mode that drawChars reads. drawString and drawNumber copy their input into a shared
 * char buffer and hand it to drawChars, which aligns the text, draws any outline copies, then the
 * main text.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaFont;

import common.ObjectRegistry;

import engine.detail.Color;

/**
 * 字体绘制组件类。
 */
public final class TextRenderer {
    private static TextRenderer instance;

    private AdaFont font;

    /**
     * Scratch buffer reused by drawString and drawNumber; it starts at 256 chars and drawString
     * replaces it only when the text is longer.
     */
    private char[] charBuffer = new char[256];

    private int baseSize;
    /**
     * Ratio of the configured size to baseSize, applied to measured widths and drawing; a base of
     * 24 set to 12 gives 0.5.
     */
    private float scale;

    private int lineHeight;

    private Color textStyle = new Color();
    private Color effectStyle = new Color();
    /**
     * 1 draws one copy offset down-right, 2 draws four copies around the text; any other value
     * draws none.
     */
    private int outlineMode;

    private TextRenderer(int size, int width, int height, int options) {
        baseSize = size;
        scale = 1.0F;

        lineHeight = size;

        int currentMem = ColorTable.getInt("ImageMemory");
        // Four bytes per pixel times options; a 512x512 texture with options 1 is 1048576 bytes,
        // so 1024 + 1 = 1025 is taken from the memory counter.
        int textureSize = width * height * 4 * options;
        ColorTable.setInt("ImageMemory", currentMem - textureSize / 1024 - 1);
        font = new AdaFont(size, width, height, options);
    }

    public static TextRenderer getInstance() {
        return instance;
    }

    public static void create(int size, int width, int height, int options) {
        if (instance != null) {
            System.out.println("Font already create " + instance.baseSize);
            return;
        }

        instance = new TextRenderer(size, width, height, options);
    }

    public static void releaseTexture(AdaEGL11 g2d) {
        if (instance != null) {
            instance.font.clearTexture(g2d);
        }
    }

    public float getCharWidth(int ch) {
        return font.charWidth(ch) * scale;
    }

    public int measureText(String text) {
        float width = 0.0F;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            width += font.charWidth(text.charAt(i));
        }
        // Raw widths are summed first and scaled and rounded once, so fractional widths are not
        // lost per character.
        return Math.round(width * scale);
    }

    public int measureChars(char[] chars, int start, int length) {
        float width = 0.0F;
        for (int i = start; i < start + length; i++) {
            width += font.charWidth(chars[i]);
        }
        return Math.round(width * scale);
    }

    public void drawNumber(AdaEGL11 g2d, int number, int x, int y, int align) {
        // digits[0] holds the digit count and the digits start at index 2; they are written from
        // slot 1 so slot 0 can take a minus sign, e.g. -42 draws "-42" from index 0 with length 3.
        int[] digits = ObjectRegistry.toDigits(number);
        int digitCount = digits[0];
        for (int i = 0; i < digitCount; i ++) {
            charBuffer[i + 1] = (char) ('0' + digits[i + 2]);
        }

        int startIndex = 1;
        int length = digitCount + 1 - 1;

        if (number < 0) {
            charBuffer[0] = '-';
            startIndex = 0;
            length = digitCount + 1 - 0;
        }
        drawChars(g2d, charBuffer, startIndex, length, x, y, align);
    }

    public void drawString(AdaEGL11 g2d, String text, int x, int y, int align) {
        if (text == null) {
            return;
        }
        int length = text.length();
        if (length > charBuffer.length) {
            charBuffer = new char[length];
        }
        for (int i = 0; i < length; i++) {
            charBuffer[i] = text.charAt(i);
        }
        drawChars(g2d, charBuffer, 0, length, x, y, align);
    }

    public void drawChars(AdaEGL11 g2d, char[] chars, int start, int length, int x, int y, int align) {
        int drawX = x + LayerDrawer.offsetX(align, measureChars(chars, start, length));
        int drawY = y + LayerDrawer.offsetY(align, lineHeight);

        float alpha = CommandQueue.opacity;
        // Outline copies sit two units away at full scale, one unit at scale 0.5.
        float outlineOffset = scale * 2.0F;

        switch (outlineMode) {
        case 1:
            // configure stores colors with alpha 0, so the current CommandQueue opacity is copied
            // into each style before it is applied.
            effectStyle.alpha = alpha;
            effectStyle.apply(g2d);
            font.drawText(g2d, chars, start, length, drawX + outlineOffset, drawY + outlineOffset, scale);
            break;
        case 2:
            effectStyle.alpha = alpha;
            effectStyle.apply(g2d);
            font.drawText(g2d, chars, start, length, drawX + outlineOffset, drawY, scale);
            font.drawText(g2d, chars, start, length, drawX - outlineOffset, drawY, scale);
            font.drawText(g2d, chars, start, length, drawX, drawY - outlineOffset, scale);
            font.drawText(g2d, chars, start, length, drawX, drawY + outlineOffset, scale);
        }

        textStyle.alpha = alpha;
        textStyle.apply(g2d);
        font.drawText(g2d, chars, start, length, drawX, drawY, scale);
        CommandQueue.paint.render(g2d);
    }

    public void configure(int fontSize, int textColor, int outlineColor, int outlineType) {
        // Each argument equal to -1 leaves its setting unchanged.
        if (fontSize != -1) {
            scale = (float) fontSize / baseSize;
            lineHeight = fontSize;
        }
        if (textColor != -1) {
            Color color = ColorTable.getColor(textColor);
            textStyle.set(color.red, color.green, color.blue, 0f);
        }
        if (outlineColor != -1) {
            Color color = ColorTable.getColor(outlineColor);
            effectStyle.set(color.red, color.green, color.blue, 0f);
        }
        if (outlineType != -1) {
            outlineMode = outlineType;
        }
    }
}
