/*
 * Stand-in for the SMS billing service, which can't be had here. It keeps the stored balance and
 * the activation in memory and answers unpaid: send never pays, so getResult reports a failure.
 */
package app;

public class SmsSender {
	/**
	 * The balance PaymentScreen works with; getBalance and setBalance read and write the stored one.
	 */
	public static int balance;
	private static int storedBalance;
	private static boolean activated;
	/**
	 * 0 paid, anything else failed; -1 before any send.
	 */
	private static int result = -1;

	public static int getBalance() {
		return storedBalance;
	}

	public static void setBalance(int value) {
		storedBalance = value;
	}

	/**
	 * Records a bought feature; feature 1 is the game's activation.
	 */
	public static void grant(int feature) {
		if (feature == 1) {
			activated = true;
		}
	}

	public static boolean isActivated() {
		return activated;
	}

	public static boolean isBusy() {
		return false;
	}

	public static int getResult() {
		return result;
	}

	/**
	 * No message leaves the machine and nothing is paid.
	 */
	public void send(int amount, String number, String text) {
		result = 1;
	}
}
