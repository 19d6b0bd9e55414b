package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, with only the members the game calls, done with
 * plain MIDP 2.0 calls.
 */
public class DirectUtils {

    /**
     * The game only asks for the Nokia view of a Graphics and draws through the Graphics itself.
     */
    public static Graphics getDirectGraphics(Graphics g) {
        return g;
    }

    /**
     * A mutable image filled with the colour; MIDP mutable images have no alpha, so the alpha byte
     * is dropped.
     */
    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }
}
