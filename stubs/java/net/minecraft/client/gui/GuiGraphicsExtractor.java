// Stand-in for Minecraft (not the real game): instead of the game's renderer, it paints each call
// onto a BufferedImage, through the pose, and keeps the texts it drew. Item art is missing: an item
// is a blank placeholder square.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final int scale;
    private final BufferedImage image;
    private final Graphics2D canvas;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();

    /** An item drawn in this frame, with its centre in GUI coordinates. */
    public record DrawnItem(ItemStack stack, float x, float y) {
    }

    public GuiGraphicsExtractor(int guiWidth, int guiHeight, int scale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.scale = scale;
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.canvas = image.createGraphics();
        canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void nextStratum() {
        // Calls paint in order here, so a new stratum is already above the last.
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        paint(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
        Graphics2D g = paint(color);
        g.setFont(font.awt);
        g.drawString(text, x, y + 7);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector2f centre = pose.transformPosition(x + 8, y + 8, new Vector2f());
        items.add(new DrawnItem(stack, centre.x, centre.y));
        fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        fill(x + 1, y + 1, x + 15, y + 15, 0xFFC6C6C6);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String count) {
        text(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
    }

    /** The frame as painted so far. */
    public BufferedImage image() {
        return image;
    }

    public List<DrawnItem> items() {
        return items;
    }

    /** Every text drawn in this frame, in order. */
    public List<String> texts() {
        return texts;
    }

    private Graphics2D paint(int color) {
        Matrix3x2f m = pose;
        AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
        transform.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        canvas.setTransform(transform);
        canvas.setColor(new Color(color, true));
        return canvas;
    }
}
