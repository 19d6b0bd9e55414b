/*
 * Builds a game character from a key=value text record in a resource pack, loads its sprite
 * frames, and draws it either on a scrolling map (drawAt) or at a fixed base spot (drawAtBase).
 * The constructor reads stats and layout through getInt, getString and getBoolean, which all go
 * through findValue, then drops the text and calls reset. Movement goes through moveBounded or
 * step, which shift posX/posY and cycle frameOffset, and drawAt then picks the frame from facing
 * and frameOffset. One timer field is shared by walk animation, the finish image window from
 * startFinish and the icon from showEffect, so each of those restarts it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {

    /**
     * Shared by every actor: drawAtBase draws side 1 at leftBaseX and any other side at
     * rightBaseX, both at baseY.
     */
    static public int rightBaseX = 20, leftBaseX = 90, baseY = 60;
    public int posX, posY, frameWidth, frameHeight;
    public byte facing;
    public Image finishImage, effectImage;
    public boolean hittable;
    public Image[] frames, effectImages;
    public long timer;
    public int finishTime;
    public int experience;
    public String name, defeatScript, finishImageFile, scriptFile, imageName;
    /**
     * hitX..hitHeight form a rectangle relative to posX/posY, used for tap tests and for the
     * shadow ellipse. moveX/moveY count bounded movement apart from posX/posY. lastX/lastY hold
     * the position from the previous drawAt call.
     */
    public int hitX, hitY, hitWidth, hitHeight, stepSize, moveY, moveX,
            side, frameIndex, frameOffset, shake, attack,
            defense, effectOffsetX, effectOffsetY, effectIndex, hitPoints,
            lastX, lastY, expRate, cost, tickCount, framesPerDir, level,
            maxHitPoints, magicPoints, maxMagic, money, slot;
    public boolean escapable, active, finishActive, effectShowing;
    /**
     * Held only while the constructor parses it, then set to null.
     */
    private String configText;
    public boolean touchable;

    public Actor(String actorName, int slotIndex) {
        ResourcePack sourcePak;
        // The map pack is used when one is loaded and it holds the name; otherwise the common pack
        // is used.
        if (GameScreen.mapPak == null) {
            sourcePak = GameScreen.commonPak;
        } else if (GameScreen.mapPak.indexOfName(actorName) >= 0) {
            sourcePak = GameScreen.mapPak;
        } else {
            sourcePak = GameScreen.commonPak;
        }
        configText = sourcePak.getStringAt(sourcePak.indexOfName(actorName));
        slot = slotIndex;
        cost = getInt(configText, "PY", 0);
        name = getString(configText, "NM", "X");
        level = getInt(configText, "LV", 1);
        experience = getInt(configText, "E", 10);
        money = getInt(configText, "MO", 10);
        hitPoints = getInt(configText, "HP", 10);
        maxHitPoints = getInt(configText, "XP", 10);
        magicPoints = getInt(configText, "MP", 10);
        maxMagic = getInt(configText, "XM", 10);
        attack = getInt(configText, "AK", 0);
        defense = getInt(configText, "DF", 0);
        frameWidth = getInt(configText, "WI", 24);
        frameHeight = getInt(configText, "HE", 24);
        expRate = getInt(configText, "XR", 1);
        framesPerDir = getInt(configText, "RF", 1);
        stepSize = getInt(configText, "SZ", 4);
        escapable = getBoolean(configText, "IA", false);
        // A comma is appended so each of the four numbers is followed by a separator when
        // extractField splits the text. The default gives a zero-sized hit rectangle.
        String hitRectSpec = getString(configText, "FR", "0,0,0,0") + ",";
        imageName = getString(configText, "IM", "");
        finishImageFile = getString(configText, "FI", "");
        scriptFile = getString(configText, "SF", "");
        touchable = getBoolean(configText, "TP", true);
        hitX = GameScreen.safeParseInt(GameScreen.extractField(hitRectSpec, 1, ","));
        hitY = GameScreen.safeParseInt(GameScreen.extractField(hitRectSpec, 2, ","));
        hitWidth = GameScreen.safeParseInt(GameScreen.extractField(hitRectSpec, 3, ","));
        hitHeight = GameScreen.safeParseInt(GameScreen.extractField(hitRectSpec, 4, ","));
        // Frames come from the same pack as the record, cut at frameWidth by frameHeight.
        frames = GameScreen.loadCachedImages(sourcePak, imageName, 0, frameWidth, frameHeight);
        // The effect icons that showEffect picks are one 12×12 strip in the common pack, shared by
        // all actors.
        effectImages = GameScreen.loadCachedImages(GameScreen.commonPak, "/ef.i", 0, 12, 12);
        // Parsing is done, so the text is released before reset sets position 0 and facing 1.
        configText = null;
        System.gc();
        reset();
    }

    /**
     * Only index 0 loads the image and restarts the timer; any other index just turns finishActive
     * back on with the previous image and finishTime. The image is looked up in the map pack
     * first, then the common pack, and it shows until timer reaches finishTime.
     */
    public void startFinish(int index, int time) {
        if (index == 0) {
            finishImage = GameScreen.mapPak == null ? null : GameScreen.mapPak.getImage(finishImageFile);
            if (finishImage == null) {
                finishImage = GameScreen.commonPak.getImage(finishImageFile);
            }
            finishTime = time;
            timer = 0;
        }
        finishActive = true;
    }

    /**
     * Bounds are inclusive on both sides: with posX 10, hitX 2 and hitWidth 20, tapX from 12 to 32
     * hits. A non-hittable actor never hits.
     */
    public boolean isHit(int tapX, int tapY) {
        if (hittable) {
            return tapX >= posX + hitX
                    && tapY >= posY + hitY
                    && tapX <= posX + hitX + hitWidth
                    && tapY <= posY + hitY + hitHeight;
        } else {
            return false;
        }
    }

    public void resetTick() {
        tickCount = 0;
    }

    /**
     * Animation time advances by frameDelay only when the position changed since the previous
     * call, and wraps to 0 once above 99999999.
     */
    public void drawAt(Graphics gfx, int scrollX, int scrollY) {
        tickCount = tickCount + 1;
        int heightOffset;
        if (timer > 99999999) {
            timer = 0;
        }
        if (lastX != posX || lastY != posY) {
            timer += GameScreen.frameDelay;
        }
        // The shadow is filled in whatever color the caller last set, 2 pixels lower and 2 shorter
        // than the hit rectangle.
        gfx.fillArc(
                posX + scrollX + hitX,
                posY + scrollY + hitY + 2,
                hitWidth,
                hitHeight - 2,
                0, 360);
        // Rows run by facing: facing 3, framesPerDir 2 and frameOffset 1 give frame 5. An index
        // past the array is clamped to the last frame.
        if (effectImage == null) {
            frameIndex = (facing - 1) * framesPerDir + frameOffset;
            if (frameIndex >= frames.length) {
                frameIndex = frames.length - 1;
            }
        }
        heightOffset = 0;
        // A one-pixel bob, (int)timer % 2, applies only when active, with expRate 4, a single
        // frame per direction and gameState 11.
        if (active && expRate == 4 && framesPerDir == 1 && GameScreen.gameState == 11) {
            heightOffset = (int) timer % 2;
        }
        GameScreen.drawSprite(gfx, effectImage, posX + scrollX + effectOffsetX, posY + scrollY - heightOffset + effectOffsetY);
        // While the finish window runs, its image replaces the normal frame; otherwise the finish
        // image is released and the normal frame drawn.
        if (timer < finishTime && finishActive) {
            GameScreen.drawSprite(gfx, finishImage, posX + scrollX, posY + scrollY - heightOffset);
        } else {
            releaseFinish();
            GameScreen.drawSprite(gfx, frames[frameIndex], posX + scrollX, posY + scrollY - heightOffset);
        }
        // The icon shows for the first 20 timer units after showEffect reset the timer, then the
        // flag is cleared.
        if (effectShowing && timer < 20) {
            GameScreen.drawSprite(gfx, effectImages[effectIndex], posX + scrollX + 5, posY + scrollY - heightOffset - 12);
        } else {
            effectShowing = false;
        }
        // Saved so the next call can tell whether the actor moved.
        lastX = posX;
        lastY = posY;
    }

    public void draw(Graphics gfx) {
        drawAtBase(gfx, 0, 0);
    }

    /**
     * Unlike drawAt, the timer advances on every call and wraps above 10000. Side 1 draws frame
     * row 1 and may show the finish image; any other side draws row 3 and never does. calcOffset
     * adds a vertical shift from the scroll.
     */
    public void drawAtBase(Graphics gfx,int scrollX, int scrollY) {
        if (timer > 10000) {
            timer = 0;
        }
        timer += GameScreen.frameDelay;
        gfx.setColor(0);
        // Odd values are flipped negative so the sprite swings; after drawing, shake becomes its
        // absolute value minus one. From 5 the offsets are -5, +4, -3, +2, -1, then 0 stops it.
        if (shake % 2 == 1) {
            shake = -shake;
        }
        if (side == 1) {
            gfx.fillArc(leftBaseX + scrollX + shake + hitX, baseY + scrollY + hitY + 2, hitWidth, hitHeight - 2, 0, 360);
            // With framesPerDir 2 and frameOffset 0 this is frame 2, clamped to the last frame if
            // out of range.
            int frameNo = 1 * framesPerDir + frameOffset;
            if (frameNo >= frames.length) {
                frameNo = frames.length - 1;
            }
            if (timer < finishTime && finishActive) {
                GameScreen.drawSprite(gfx, finishImage, leftBaseX + scrollX + shake, baseY + scrollY);
            } else {
                GameScreen.drawSprite(gfx, frames[frameNo], leftBaseX + scrollX + shake, baseY + scrollY + calcOffset(1, scrollX));
            }
        } else {
            gfx.fillArc(rightBaseX + scrollX + shake + hitX, baseY + scrollY + hitY + 2, hitWidth, hitHeight - 2, 0, 360);
            int frameNo = 3 * framesPerDir + frameOffset;
            if (frameNo >= frames.length) {
                frameNo = frames.length - 1;
            }
            GameScreen.drawSprite(gfx, frames[frameNo], rightBaseX + scrollX + shake, baseY + scrollY + calcOffset(0, scrollX));
        }
        if (Math.abs(shake) > 0) {
            shake = Math.abs(shake);
            shake--;

        }
    }

    /**
     * Resetting the shared timer also restarts any finish window measured against finishTime.
     */
    public void showEffect(int index) {
        effectIndex = index;
        timer = 0;
        effectShowing = true;
    }

    /**
     * The key is matched as a plain substring at its first occurrence, and the value starts after
     * the first '=' from there, ending at a carriage return or the end of the text. Returns null
     * when the key or a following '=' is missing.
     */
    public static String findValue(String configText, String key) {
        int start = 0;
        int keyStart = configText.indexOf(key);
        if (keyStart >= 0) {
            for (int i = keyStart; i < configText.length(); i++) {
                if (configText.charAt(i) == '=') {
                    start = i + 1;
                    break;
                }
            }
            // start stays 0 only when no '=' follows the key, since any '=' found gives start at
            // least 1.
            if (start == 0) {
                return null;
            }
            int end = configText.length();
            // Only '\r' ends a value; a '\n' left at either end is removed by the trim in
            // getString and getBoolean.
            for (int i = start; i < configText.length(); i++) {
                if (configText.charAt(i) == '\r') {
                    end = i;
                    break;
                }
            }
            return new String(configText.substring(start, end));

        }
        return null;
    }

    /**
     * drawAt calls this on each frame where no finish image is showing.
     */
    public void releaseFinish() {
        finishImage = null;
        finishActive = false;
        System.gc();
    }

    /**
     * A missing key gives the default; any present value other than "false" (trimmed, any case) is
     * true, so "IA=no" or an empty value yields true.
     */
    public static boolean getBoolean(String configText, String key, boolean defaultValue) {
        String raw = findValue(configText, key);
        if (raw == null) {
            return defaultValue;
        } else {
            if (raw.trim().toUpperCase().compareTo("FALSE") == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing or blank value gives the default; otherwise the untrimmed text goes to
     * safeParseInt.
     */
    public static int getInt(String configText, String key, int defaultValue) {
        String raw = findValue(configText, key);
        if (raw == null || raw.trim().compareTo("") == 0) {
            return defaultValue;
        }
        return GameScreen.safeParseInt(raw);
    }

    /**
     * Vertical offset derived from the horizontal scroll; integer division truncates toward zero.
     * For index 1 with scrollX 40, leftBaseX 90 and viewWidth 100, 130 exceeds 50, so the result
     * is 10.
     */
    private int calcOffset(int dirIndex, int scrollX) {
        if (dirIndex == 1) {
            if (leftBaseX + scrollX > iApp.viewWidth / 2) {
                return (scrollX / 4);
            } else {
                return ((scrollX / 4) + (iApp.viewWidth - leftBaseX + scrollX) / 4);
            }
        } else {
            // For index 0 with viewWidth 100 and scrollX 50: 70 exceeds 50, so the result is -(50
            // / 5) + (100 - 20 - 50) / 4 = -10 + 7 = -3.
            if (rightBaseX + scrollX > iApp.viewWidth / 2) {
                return -(scrollX / 5) + ((iApp.viewWidth - rightBaseX - scrollX) / 4);
            } else {
                return -(scrollX / 5);
            }
        }
    }

    /**
     * Found values are trimmed. When the key is missing, the trimmed default is returned, or null
     * if the default is blank, so a missing "IM" makes imageName null rather than "".
     */
    public static String getString(String configText, String key, String defaultValue) {
        String result = null;
        String raw = findValue(configText, key);
        if (raw == null) {
            raw = defaultValue;
            if (raw.trim().length() > 0) {
                result = raw.trim();
            } else {
                return null;
            }
        } else {
            result = raw.trim();
        }
        return result;
    }

    /**
     * lastX/lastY are left as they were, so the next drawAt sees a move if the actor was
     * elsewhere.
     */
    public void reset() {
        posY = moveY = moveX = posX = 0;
        facing = 1;
        hittable = true;
        active = true;
    }

    /**
     * The frame advances only on even timer values and wraps at framesPerDir. Direction 1 lowers
     * posY, 2 raises posX, 3 raises posY, 4 lowers posX; other values change only the frame.
     * Facing is not changed here.
     */
    public void step(int dir) {
        if (timer % 2 == 0) {
            frameOffset++;
        }
        if (frameOffset >= framesPerDir) {
            frameOffset = 0;
        }
        switch (dir) {
            case 1:
                posY -= stepSize;
                break;
            case 2:
                posX += stepSize;
                break;
            case 3:
                posY += stepSize;
                break;
            case 4:
                posX -= stepSize;
                break;
        }
    }

    /**
     * Each bound is checked before the change, so a counter can pass its limit by less than one
     * stepSize. Directions 1 and 3 use moveY, while 2 and 4 use moveX.
     */
    public void moveBounded(int dir, int minX, int minY, int maxX, int maxY) {
        // posX/posY change by the same stepSize through step, so both pairs stay in step from
        // reset onward.
        switch (dir) {
            case 1:
                if (moveY > minY) {
                    moveY -= stepSize;
                    step(dir);
                }
                break;
            case 2:
                if (moveX < maxX) {
                    moveX += stepSize;
                    step(dir);
                }
                break;
            case 3:
                if (moveY < maxY) {
                    moveY += stepSize;
                    step(dir);
                }
                break;
            case 4:
                if (moveX > minX) {
                    moveX -= stepSize;
                    step(dir);
                }
                break;
        }
    }

    /**
     * Values outside 1 to 4 leave facing unchanged; drawAt uses facing - 1 as the frame row.
     */
    public void setFacing(int dir) {
        switch (dir) {
            case 1:
                facing = 1;
                break;
            case 2:
                facing = 2;
                break;
            case 3:
                facing = 3;
                break;
            case 4:
                facing = 4;
                break;
        }
    }

    /**
     * Turns toward the reverse direction: 1 and 3 swap, 2 and 4 swap; other values change nothing.
     */
    public void setFacingOpposite(int dir) {
        switch (dir) {
            case 1:
                facing = 3;
                break;
            case 2:
                facing = 4;
                break;
            case 3:
                facing = 1;
                break;
            case 4:
                facing = 2;
                break;
        }
    }

    /**
     * A new power is taken only when shake is not positive, so a running countdown is not
     * restarted.
     */
    public void shake(int power) {
        if (shake <= 0) {
            shake = power;
        }
    }

}
