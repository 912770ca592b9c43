/*
 * Adds a fixed brightness of 256 to a square of cells around a point, in a row-major short grid
 * stored at an offset in the cells array.
 */
package app.effect;

/**
 * 光照地图
 */
public final class LightMap {

    /** 光照数据 */
    private short[] cells;
    private int offset;
    private int width;
    private int height;
    /** 光照半径 */
    private int radius;

    /**
     * 增亮指定区域
     * 
     * @param centerX X
     * @param centerY Y
     */
    public final void brighten(int centerX, int centerY) {
        short brightness = 256;
        int startX = centerX - this.radius;
        int startY = centerY - this.radius;
        int endX = centerX + this.radius;
        int endY = centerY + this.radius;

        int y = startY;
        while (y < endY) {
            int x = startX;
            while (x < endX) {
                // Each cell is bounds-checked, so the square is clipped at the grid edges. It
                // spans center-radius inclusive to center+radius exclusive, so radius 3 at x 10
                // covers x 7 to 12.
                if (y >= 0 && y < this.height && x >= 0 && x < this.width) {
                    int index = y * this.width + x + this.offset;
                    this.cells[index] += brightness;
                }
                x++;
            }
            y++;
        }
    }
}
