/*
 * Fixed English texts for the no-connection dialog, its retry and exit buttons, and the VPN
 * warning.
 */
package texts;

/** Texts of the connection and VPN dialogs. */
public class DialogStrings {
    public static final String connectionTitle = "No connection";
    public static final String connectionMessage = "Check your internet connection and try again";
    public static final String retryButton = "Retry";
    public static final String exitButton = "Exit";
    public static final String vpnMessage = "Turn off your VPN to keep playing";
}
