/*
 * Draws each entry of the plugin list as a 55-pixel-high row: on the left a green or red light for
 * whether the engine has the plugin enabled, in the centre its bold name, and on the right a
 * thumbnail of its icon. A fresh panel is built on every call. The selected row gets a blue
 * gradient with top and bottom lines instead of a white fill. getThumbnail scales the icon to fit
 * a square box while keeping its aspect ratio.
 */
package plug.engine.ui.swing.applestyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import plug.engine.PlugEngine;
import plug.engine.Pluggable;

public class PluginCellRenderer implements ListCellRenderer {

    @Override
    public Component getListCellRendererComponent(final JList list, Object value, final int index, final boolean isSelected, boolean cellHasFocus) {
        // The list model must hold Pluggable objects; any other value fails this cast with a
        // ClassCastException.
        final Pluggable plugin = (Pluggable) value;
        // Row height used for the gradient end and the label sizes; the fill below is hard-coded
        // to 54, one pixel less, so the bottom border line drawn at y=54 stays inside the row.
        int height = 55;

        JPanel panel = new JPanel(true) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D) g;

                Paint paint = Color.WHITE;
                if (isSelected) {
                    paint = new GradientPaint(0, 0, new Color(161, 176, 207), 0, height, new Color(112, 130, 170));
                }

                g2d.setPaint(paint);
                g2d.fillRect(0, 0, list.getWidth(), 54);

                if (isSelected) {
                    g2d.setColor(new Color(145, 160, 193));
                    g2d.drawLine(0, 0, list.getWidth(), 0);
                    g2d.drawLine(0, 54, list.getWidth(), 54);
                }
            }
        };

        panel.setLayout(new BorderLayout(5, 0));
        JLabel light = new JLabel();
        light.setHorizontalAlignment(SwingConstants.CENTER);
        light.setPreferredSize(new Dimension(25, height));
        // The engine is asked on every render, so a plugin that is switched on or off shows the
        // other light once the list repaints.
        String imgName = PlugEngine.getInstance().isEnabled(plugin) ? "/green_light.png" : "/red_light.png";
        ImageIcon lightIcon = new ImageIcon(this.getClass().getResource(imgName));
        light.setIcon(lightIcon);
        panel.add(light, BorderLayout.WEST);

        JLabel name = new JLabel(plugin.getName());
        name.setForeground(isSelected ? Color.WHITE : Color.BLACK);
        name.setFont(name.getFont().deriveFont(Font.BOLD));
        panel.add(name, BorderLayout.CENTER);

        JLabel icon = new JLabel();
        icon.setPreferredSize(new Dimension(50, height));

        // List image
        if (plugin.getIcon() != null) {
            // getIcon is called twice, once for the null check and once for the thumbnail; the
            // 40-pixel thumbnail fits inside the 50-pixel-wide label.
            ImageIcon thumbIcon = new ImageIcon(getThumbnail(plugin.getIcon(), 40));
            icon.setIcon(thumbIcon);
        }

        panel.add(icon, BorderLayout.EAST);

        return panel;
    }

    /**
     * The longer side becomes size and the shorter side keeps the ratio, truncated to int: a
     * 200x100 image with size 40 gives ratio 2.0, width 40 and height 20. A square image takes the
     * else branch and comes out size by size.
     */
    protected static BufferedImage getThumbnail(BufferedImage image, int size) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width > height) {
            float ratio = (float) width / height;
            width = size;
            height = (int) (size / ratio);
        } else {
            float ratio = (float) height / width;
            height = size;
            width = (int) (size / ratio);
        }

        // The thumbnail uses the default screen's configuration and keeps the source's
        // transparency mode, so an icon with alpha stays transparent; getDefaultScreenDevice needs
        // a non-headless graphics environment.
        GraphicsConfiguration conf = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        BufferedImage thumbnail = conf.createCompatibleImage(width, height, image.getTransparency());
        Graphics2D g2 = thumbnail.createGraphics();
        // Bilinear interpolation smooths the downscale; drawImage with the target width and height
        // does the scaling in one step, and dispose releases the graphics context.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
        g2.dispose();

        return thumbnail;
    }

}
