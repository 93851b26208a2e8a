/*
 * Passes three Bukkit events to LeafRuntime. A join hands the player and the clock's current
 * instant to observe. A hit from one player on a different player opts the attacker out. A quit
 * removes the player's presentation. Both handlers that save state catch an IOException and log it
 * at SEVERE, so a failed save does not stop the event.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.time.Clock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Records and protects joining players, opts attackers of other players out, and undecorates leavers. */
public final class LeafListener implements Listener {
    private final LeafRuntime runtime;
    /**
     * The clock supplies the instant that observe receives, so a fixed Clock pins the join time.
     */
    private final Clock clock;
    private final Logger logger;

    public LeafListener(LeafRuntime runtime, Clock clock, Logger logger) {
        this.runtime = runtime;
        this.clock = clock;
        this.logger = logger;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        try {
            runtime.observe(event.getPlayer(), clock.instant());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save Leaf player state", exception);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only a Player damager counts, so an arrow or other projectile is not the attacker here.
        // A hit on oneself is excluded by the UUID check.
        if (event.getDamager() instanceof Player attacker && event.getEntity() instanceof Player victim
                && !attacker.getUniqueId().equals(victim.getUniqueId())) {
            try {
                runtime.combatOptOut(attacker.getUniqueId());
            } catch (IOException exception) {
                logger.log(Level.SEVERE, "Could not save Leaf player state", exception);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        runtime.removePresentation(event.getPlayer());
    }
}
