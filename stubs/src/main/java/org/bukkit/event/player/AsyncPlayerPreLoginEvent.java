/* Stand-in for the Bukkit API's AsyncPlayerPreLoginEvent: a login that a handler may refuse. */
package org.bukkit.event.player;

public final class AsyncPlayerPreLoginEvent {
    public enum Result {
        ALLOWED, KICK_OTHER
    }

    private Result result = Result.ALLOWED;
    private String message = "";

    public void disallow(Result result, String message) {
        this.result = result;
        this.message = message;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return message;
    }
}
