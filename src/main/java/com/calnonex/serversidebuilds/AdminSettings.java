/*
 * Reads per-feature access rules from the plugin config under "admin-panel.<featureKey>" and
 * applies them to a player. canUse and getDenialReason run the same three checks in the same order
 * (enabled flag, permission, creative-only), so the message returned names the first check that
 * canUse fails. A feature with no config entries is enabled, not creative-only, and guarded by the
 * node "serversidebuilds.feature.<featureKey>".
 */
package com.calnonex.serversidebuilds;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class AdminSettings {

    private final ServerSideBuilds plugin;

    public AdminSettings(ServerSideBuilds plugin) {
        this.plugin = plugin;
    }

    public boolean isFeatureEnabled(String featureKey) {
        return plugin.getConfig().getBoolean("admin-panel." + featureKey + ".enabled", true);
    }

    public String getPermission(String featureKey) {
        return plugin.getConfig().getString("admin-panel." + featureKey + ".permission", "serversidebuilds.feature." + featureKey);
    }

    public boolean isCreativeOnly(String featureKey) {
        return plugin.getConfig().getBoolean("admin-panel." + featureKey + ".creative-only", false);
    }

    public boolean canUse(Player player, String featureKey) {
        if (!isFeatureEnabled(featureKey)) return false;

        // Operators skip the permission check entirely, even when the node is set explicitly in
        // config.
        if (!player.isOp() && !player.hasPermission(getPermission(featureKey))) {
            return false;
        }

        // OP also lifts the creative requirement, so only a non-OP player outside Creative fails
        // here, even when they hold the permission.
        if (isCreativeOnly(featureKey) && !player.isOp() && player.getGameMode() != GameMode.CREATIVE) {
            return false;
        }

        return true;
    }

    public String getDenialReason(Player player, String featureKey) {
        if (!isFeatureEnabled(featureKey)) {
            return "This feature has been disabled by an administrator.";
        }

        if (!player.isOp() && !player.hasPermission(getPermission(featureKey))) {
            return "You do not have permission to use this feature.";
        }

        if (isCreativeOnly(featureKey) && !player.isOp() && player.getGameMode() != GameMode.CREATIVE) {
            return "This feature requires Creative mode or OP status.";
        }

        // Reached only when every check passes, which is exactly when canUse returns true, so
        // callers should ask for a reason only after a denial.
        return "Access denied.";
    }
}
