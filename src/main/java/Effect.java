import javax.microedition.lcdui.Graphics;

/**
 * One particle of the burst the top banner throws out (GameData.updateEffects): a small block in
 * one of the block colours that jumps up from the banner and falls off the bottom of the screen.
 * Speeds and accelerations are in pixels per tick; vy and ay count upward, so a positive vy with
 * a negative ay rises first and then falls.
 */
public final class Effect {
    // 0 draws the larger block, 1 the smaller one.
    public int kind;
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int ax;
    public int ay;
    /**
     * Colour while the particle flies: 0..5 pick GameData.colorPalette, 6 the white flash colour
     * the block sprite keeps as its last palette. -1 once the particle has left the screen.
     */
    public byte colorIndex;
    // Ticks since launch; -1 before the first launch and once the particle is spent.
    public int age;

    public Effect() {
        colorIndex = -1;
        age = -1;
    }

    public void launch(int kind, int x, int y, int vx, int vy, int ax, int ay) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.ax = ax;
        this.ay = ay;
        colorIndex = 0;
        age = 0;
    }

    public void update() {
        if (age < 0) {
            return;
        }
        x += vx;
        y -= vy;
        vx += ax;
        vy += ay;
        age++;
        // Spent once it is below the 360-pixel screen or beyond its sides.
        if (y > 360 + 8 || x < -8 || x > 640 + 8) {
            colorIndex = -1;
            age = -1;
        }
    }

    public void draw(Graphics g) {
        if (colorIndex < 0) {
            return;
        }
        int size = kind == 0 ? 6 : 4;
        int color = colorIndex < GameData.colorPalette.length ? GameData.colorPalette[colorIndex] : 0xFFFFFF;
        g.setColor(color);
        g.fillRect(x - (size >> 1), y - (size >> 1), size, size);
    }
}
