/*
 * Shared colour, pending-key and screen-size constants; the 240x320 size matches the literals used
 * by the drawing code.
 */
package unnamed;

public interface UiConstants {

    int colorBlue     = 0x3C4E7F;
    int colorAmber    = 0xFBB113;
    int colorBrown    = 0x413922;
    int colorPink     = 0xEBB9BF;
    int colorSlate    = 0x7C878C;
    int colorTan      = 0xB9AFA5;
    int colorSkyBlue  = 0xA1DFF9;
    int colorUmber    = 0x6F5B48;

    /**
     * Match the literals -6 and -7 that PaymentScreen reads from RpgCanvas.pendingKey.
     */
    int msgPayPending = -6;
    int msgPayCancel = -7;

    int screenWidth = 240;
    int screenHeight = 320;

    boolean flag = false;

}
