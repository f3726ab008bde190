/*
 * A modal payment dialog that is advanced one step per frame from paint. open picks an entry and
 * activates the dialog, and each paint call redraws a framed text panel and moves the static state
 * machine forward. States 0 and 1 show the prompt and wait for key -6 (confirm) or -7 (decline).
 * Confirming either settles from the stored balance or sends an SMS through SmsSender, and the SMS
 * result leads to success or failure. All fields are static, so there is one dialog state for the
 * whole program.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.SmsSender;
import app.TextPaginator;

public class PaymentScreen {

    /**
     * messages, prices, remainingCounts and channelCodes are parallel arrays indexed by
     * currentIndex, so open must be given an index below their length, which is 1 here.
     */
    static String[] messages = {"一个蔓延着病毒的村子，一个位要拯救村子的英雄，还有一段无法割舍的感情，铸造了一款经典的RPG游戏《最初幻想2之神域战争》。只需6元便可激活游戏，激活后不再收费。需支付信息费6元，发送3条信息，2元/条（不含通信费）。是否支付？"};
    static int[] prices = {3};
    /**
     * Once an entry's count is 0, the next paint closes the dialog without showing the prompt.
     */
    static int[] remainingCounts = {1};
    static int currentIndex = 0;
    /**
     * 0 is the first prompt frame, 1 waits for a key, 2 waits for the SMS, 3 is success, 4 is
     * failure and 5 is declined.
     */
    static int state = 0;
    static boolean active = false;
    private static SmsSender payment = new SmsSender();
    static String[] channelCodes = {"01"};

    public static void open(int index) {
        // This resets only the paginator and the index; state keeps whatever value it last had.
        TextPaginator.setActive(false);
        currentIndex = index;
        active = true;
    }

    /**
     * Returns whether the dialog still owns the screen after this frame, so the caller can tell
     * when it has closed.
     */
    public static boolean paint(Graphics graphics) {
        if (active) {
            drawState(graphics);
        }
        return active;
    }

    public static void drawState(Graphics graphics) {
        // The whole 240x320 screen is cleared every frame, so nothing from the game shows behind
        // the dialog.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(536648);
        graphics.fillRect(0, 0, 240, 320);
        switch (state) {
            case 0:
            case 1: {
                if (remainingCounts[currentIndex] == 0) {
                    state = 0;
                    active = false;
                    TextPaginator.setActive(false);
                    break;
                }
                String message = "";
                drawPrompt(messages[currentIndex], (240), (300), 0, graphics);
                // The soft keys appear, and keys are read, only after the paginator has shown all
                // the prompt text.
                if (TextPaginator.isDone() && !TextPaginator.isWaiting()) {
                    RpgCanvas.drawSoftKeys("是", "否", graphics);

                    // The first frame that reaches this point only moves state 0 to 1, so keys are
                    // read from the next frame on.
                    if (state == 1) {
                        if (RpgCanvas.pendingKey == -6) {
                            // Setting -1000 consumes the key, so the same press does not act again
                            // on the next frame.
                            RpgCanvas.pendingKey = -1000;
                            SmsSender.balance = SmsSender.getBalance();
                            // If the stored balance covers the price, no SMS is sent. For example,
                            // price 3 and balance 3 gives 0 and goes straight to success, while
                            // balance 1 sends a charge of 2.
                            if (prices[currentIndex] - SmsSender.balance <= 0) {
                                state = 3;
                            } else {
                                String channel = "106610989";
                                message = new StringBuffer().append("YOUR_APP_ID,").append(((MIDlet) RPGMIDlet.instance).getAppProperty("GameID"))
                                        .append(",").append(((MIDlet) RPGMIDlet.instance).getAppProperty("Code"))
                                        .append(",").append("0001,").append(((MIDlet) RPGMIDlet.instance).getAppProperty("Term"))
                                        .append(",").append(channelCodes[currentIndex]).toString();
                                // Only the shortfall, price minus balance, is passed to send.
                                payment.send(prices[currentIndex] - SmsSender.balance, channel, message);
                                state = 2;
                            }

                            TextPaginator.setActive(false);
                        } else if (RpgCanvas.pendingKey == -7) {
                            // Declining goes to state 5, which closes the dialog once the
                            // paginator is done.
                            state = 5;
                            RpgCanvas.pendingKey = -1000;
                        }
                    } else {
                        state = 1;
                    }
                }
                break;
            }

            case 2: {
                String status = "发送中……          ";
                drawPrompt(status, (240), (300), 0, graphics);

                // Waits until the status text is done and the sender is no longer busy; a result
                // of 0 counts as success.
                if (TextPaginator.isDone() && !SmsSender.isBusy()) {
                    TextPaginator.setActive(false);
                    if (SmsSender.getResult() == 0) {
                        state = 3;
                    } else {
                        state = 4;
                    }
                }
                break;
            }

            case 3: {
                String status = "支付成功！          ";
                drawPrompt(status, (240), (300), 0, graphics);

                if (TextPaginator.isDone()) {
                    // Only entry 0 grants anything, through grant(1).
                    switch (currentIndex) {
                        case 0:
                            SmsSender.grant(1);
                    }

                    // The full price is subtracted from the balance and the new value is passed to
                    // setBalance.
                    SmsSender.balance -= prices[currentIndex];
                    SmsSender.setBalance(SmsSender.balance);
                    // The guard keeps the count from going below zero.
                    if (remainingCounts[currentIndex] > 0) {
                        remainingCounts[currentIndex]--;
                    }

                    state = 0;
                    active = false;
                    TextPaginator.setActive(false);
                }
                break;
            }

            case 4: {
                String status = "支付失败！          ";
                drawPrompt(status, (240), (300), 0, graphics);

                // active stays true, so after a failure the dialog returns to the prompt instead
                // of closing.
                if (TextPaginator.isDone()) {
                    state = 0;
                    TextPaginator.setActive(false);
                }
                break;
            }

            case 5:
                if (TextPaginator.isDone()) {
                    state = 0;
                    active = false;
                    TextPaginator.setActive(false);
                }
        }
    }

    /**
     * Draws an outer panel and an inner panel inset by one pixel, then the text inset by the width
     * of one CJK glyph. For example, panelWidth 240 puts the outer panel at x 0 and the inner one
     * at x 1 with width 238. Key -6 pages the text forward while the paginator is not done. When
     * it is done, the key is left for the caller unless isFinished is true.
     */
    public static void drawPrompt(String message, int panelWidth, int panelHeight, int offsetY, Graphics graphics) {
        drawPanel((240 - panelWidth) >> 1, offsetY, panelWidth, panelHeight, 4263240, 16706981, graphics);
        drawPanel((240 - (panelWidth - 2)) >> 1, offsetY + 1, panelWidth - 2, panelHeight - 2, 16706981, 9207808, graphics);
        TextPaginator.drawText(
                graphics,
                message,
                15597476,
                (240 - (panelWidth - 2 - RpgCanvas.font.stringWidth("进")) + 4) >> 1,
                offsetY + 6,
                panelWidth - RpgCanvas.font.stringWidth("进"),
                panelHeight - 8);
        if (RpgCanvas.pendingKey == -6) {
            if (TextPaginator.isDone()) {
                if (!TextPaginator.isFinished()) {
                    return;
                }
            } else {
                TextPaginator.advance();
            }
            RpgCanvas.pendingKey = -1000;
        }
    }

    public static void drawPanel(int x, int y, int width, int height, int borderColor, int fillColor, Graphics graphics) {
        // An x of -1 centres the panel horizontally.
        if (x == -1)
            x = 240 - width >> 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(borderColor);
        // Filling the border colour first and then the fill colour one pixel inside leaves a
        // one-pixel outline.
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    }
}
