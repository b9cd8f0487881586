package net.welsarel.mc.watchfox.api.bukkit;

import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.RollbackAgent;
import net.welsarel.mc.watchfox.api.util.APIUtil;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/**
 * A PluginToken wrapper that adds logging methods taking Bukkit types.
 * 
 */
public class BukkitPluginToken implements PluginToken {

    /**
     * Every call ends up here. This class only turns Bukkit types into the plain world, coordinate
     * and item arguments the token takes.
     */
    private final PluginToken token;

    /**
     * The token is not checked for null; a null token only fails, with NullPointerException, on
     * the first delegated call.
     */
    public BukkitPluginToken(final PluginToken token) {
        super();
        this.token = token;
    }

    /**
     * Registers an action with the wrapped token.
     * 
     * @param action
     *            The names of the action
     * @param code
     *            The internal action code
     * @param isBlockEvent
     *            Whether this action is a block event
     * @param translator
     *            The translator
     * @return True if successfully registered, otherwise false
     */
    @Override
    public final boolean registerAction(final String[] action, final byte code,
            final boolean isBlockEvent, final EventTranslator translator) throws NullPointerException,
            IllegalStateException {
        // Straight pass-through, so the returned flag is whatever the wrapped token decides.
        return this.token.registerAction(action, code, isBlockEvent, translator);
    }

    /**
     * Registers an action with a rollback agent with the wrapped token.
     *
     * @param action
     *            The names of the action
     * @param code
     *            The internal action code
     * @param isBlockEvent
     *            Whether this action is a block event
     * @param translator
     *            The translator
     * @param agent
     *            The rollback agent
     * @return True if successfully registered, otherwise false
     */
    @Override
    public final boolean registerAction(final String[] action, final byte code,
            final boolean isBlockEvent, final EventTranslator translator, final RollbackAgent agent)
            throws NullPointerException, IllegalStateException {
        // Same as the overload above, with the rollback agent handed on unchanged.
        return this.token.registerAction(action, code, isBlockEvent, translator, agent);
    }

    /**
     * Logs an event at a location; the y coordinate is clamped to 0-255.
     * 
     * @param loc
     *            The location of the event
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The username of the player which caused the event to occur
     * @param itemtype
     *            The itemtype of the block changed if there is any
     * @param itemmeta
     *            The itemdata of the block changed if there is any
     * 
     * @throws NullPointerException
     *             If the location is null
     */
    public void logEvent(Location loc, byte eventCode, String player, int itemtype, byte itemmeta)
            throws IllegalArgumentException, NullPointerException, IllegalStateException {
        // Checked up front so the documented NullPointerException is thrown before any coordinate
        // is read or anything is logged.
        if (loc == null) { throw new NullPointerException(); }
        // The y coordinate is clamped into 0-255 before logging. For example, y = -5 is logged as
        // 0 and y = 300 as 255. The x and z coordinates pass through unchanged.
        int y = loc.getBlockY();
        if (y < 0) {
        	y = 0;
        } else if (y > 255) {
        	y = 255;
        }
        // The world name comes from loc.getWorld(), which is not null-checked; a location with no
        // world throws NullPointerException here.
        this.token.logEvent(loc.getWorld().getName(), loc.getBlockX(), y, loc.getBlockZ(), eventCode,
                player, itemtype, itemmeta);
    }

    /**
     * Logs an event at a location; the y coordinate is clamped to 0-255.
     * 
     * @param location
     *            The location of the event
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The username of the player which caused the event to occur
     * @param blockState
     *            The state whose type and data are logged
     * 
     * @throws NullPointerException
     *             If the location or the block state is null
     */
    public void logEvent(Location location, byte eventCode, String player, BlockState blockState)
            throws IllegalArgumentException, NullPointerException, IllegalStateException {
        // Both arguments are needed, the location for position and the state for type and data, so
        // either being null is rejected before logging.
        if (location == null || blockState == null) { throw new NullPointerException(); }
        int y = location.getBlockY();
        if (y < 0) {
        	y = 0;
        } else if (y > 255) {
        	y = 255;
        }
        // Type id and raw data come from the block state rather than the live block, so a state
        // captured before a change logs the block as it was then.
        this.token.logEvent(location.getWorld().getName(), location.getBlockX(), y,
                location.getBlockZ(), eventCode, player, blockState.getTypeId(), blockState.getRawData());
    }

    /**
     * Logs an event at a location; the y coordinate is clamped to 0-255.
     * 
     * @param loc
     *            The location of the event
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The username of the player which caused the event to occur
     * @param itemtype
     *            The itemtype of the block changed if there is any
     * @param itemmeta
     *            The itemdata of the block changed if there is any
     * @param miscdata
     *            Additional miscellaneous data from this event
     * 
     * @throws NullPointerException
     *             If the location is null
     */
    public void logEvent(Location loc, byte eventCode, String player, int itemtype, byte itemmeta,
            byte[] miscdata) throws IllegalArgumentException, NullPointerException, IllegalStateException {
        // Only the location is checked. A null miscdata array is handed on as is, and the wrapped
        // token decides what that means.
        if (loc == null) { throw new NullPointerException(); }
        int y = loc.getBlockY();
        if (y < 0) {
        	y = 0;
        } else if (y > 255) {
        	y = 255;
        }
        this.token.logEvent(loc.getWorld().getName(), loc.getBlockX(), y, loc.getBlockZ(), eventCode,
                player, itemtype, itemmeta, miscdata);
    }

    /**
     * Logs an event at a location; the y coordinate is clamped to 0-255.
     * 
     * @param loc
     *            The location of the event
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The username of the player which caused the event to occur
     * @param itemtype
     *            The itemtype of the block changed if there is any
     * @param itemmeta
     *            The itemdata of the block changed if there is any
     * @param miscdata
     *            Additional miscellaneous data from this event
     * 
     * @throws NullPointerException
     *             If the location is null
     */
    public void logEvent(Location loc, byte eventCode, String player, int itemtype, byte itemmeta,
            String miscdata) throws IllegalArgumentException, NullPointerException, IllegalStateException {
        // Only the location is checked. A null miscdata string is handed on as is, as in the
        // byte-array overload.
        if (loc == null) { throw new NullPointerException(); }
        int y = loc.getBlockY();
        if (y < 0) {
        	y = 0;
        } else if (y > 255) {
        	y = 255;
        }
        this.token.logEvent(loc.getWorld().getName(), loc.getBlockX(), y, loc.getBlockZ(), eventCode,
                player, itemtype, itemmeta, miscdata);
    }

    /**
     * Logs an event at the location of the first block state, storing the second block state as
     * miscellaneous data.
     * 
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The username of the player which caused the event to occur
     * @param stateOne
     *            The block state whose location, type and data are logged
     * @param stateTwo
     *            The block state whose type and data are stored as miscellaneous data
     * 
     * @throws NullPointerException
     *             If either block state is null
     */
    public void logEvent(byte eventCode, String player, BlockState stateOne, BlockState stateTwo)
            throws IllegalArgumentException, NullPointerException, IllegalStateException {
        // Unlike the Location overloads, this one does not clamp y. The first state's coordinates
        // reach the token unchanged.
        if (stateOne == null || stateTwo == null) { throw new NullPointerException(); }
        // The second state's type and data are packed into the byte-array miscdata form by
        // APIUtil, so one event records both blocks.
        this.token.logEvent(stateOne.getWorld().getName(), stateOne.getX(), stateOne.getY(),
                stateOne.getZ(), eventCode, player, stateOne.getTypeId(), stateOne.getRawData(),
                APIUtil.convertSimpleBlockToByteArray(stateTwo.getTypeId(), stateTwo.getRawData()));
    }

    /**
     * Logs an event at the player's location.
     * 
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The Player that caused this event to occur
     * @param itemtype
     *            The itemtype of the block changed if there is any
     * @param itemmeta
     *            The itemdata of the block changed if there is any
     * @param miscdata
     *            Any additional miscellaneous data that could be stored
     * 
     * @throws NullPointerException
     *             If the player is null
     */
    public void logEvent(byte eventCode, Player player, int itemtype, byte itemmeta, String miscdata)
            throws IllegalArgumentException, NullPointerException, IllegalStateException {
        // Checked before getLocation() is called, so a null player gives the documented
        // NullPointerException here.
        if (player == null) { throw new NullPointerException(); }
        // Goes through the Location overload, so the player's y is clamped to 0-255 there too. The
        // player is logged by getName().
        this.logEvent(player.getLocation(), eventCode, player.getName(), itemtype, itemmeta, miscdata);
    }

    /**
     * Logs an event at the player's location with no item type or data.
     * 
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The Player that caused this event to occur
     * @param miscdata
     *            Any additional miscellaneous data that could be stored
     * 
     * @throws NullPointerException
     *             If the player is null
     */
    public void logEvent(byte eventCode, Player player, String miscdata)
            throws IllegalArgumentException, NullPointerException, IllegalStateException {
        // Passes 0 for both item type and meta. The null check on player happens in the overload
        // called here.
        this.logEvent(eventCode, player, 0, (byte) 0, miscdata);
    }

    /**
     * Logs an event through the wrapped token.
     * 
     * @param world
     *            The name of the world that it occurred in
     * @param x
     *            The x coordinate of the location
     * @param y
     *            The y coordinate of the location
     * @param z
     *            The z coordinate of the location
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The username of the player which caused the event to occur
     * @param itemtype
     *            The itemtype of the block changed if there is any
     * @param itemmeta
     *            The itemdata of the block changed if there is any
     */
    @Override
    public final void logEvent(final String world, final int x, final int y, final int z,
            final byte eventCode, final String player, final int itemtype, final byte itemmeta)
            throws IllegalArgumentException, NullPointerException, IllegalStateException {
        // No clamping and no null checks at this level; all arguments reach the wrapped token
        // unchanged.
        this.token.logEvent(world, x, y, z, eventCode, player, itemtype, itemmeta);
    }

    /**
     * Logs an event through the wrapped token.
     * 
     * @param world
     *            The name of the world that it occurred in
     * @param x
     *            The x coordinate of the location
     * @param y
     *            The y coordinate of the location
     * @param z
     *            The z coordinate of the location
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The username of the player which caused the event to occur
     * @param itemtype
     *            The itemtype of the block changed if there is any
     * @param itemmeta
     *            The itemdata of the block changed if there is any
     * @param miscdata
     *            Additional miscellaneous data from this event
     */
    @Override
    public final void logEvent(final String world, final int x, final int y, final int z,
            final byte eventCode, final String player, final int itemtype, final byte itemmeta,
            final byte[] miscdata) throws IllegalArgumentException, NullPointerException,
            IllegalStateException {
        this.token.logEvent(world, x, y, z, eventCode, player, itemtype, itemmeta, miscdata);
    }

    /**
     * Logs an event through the wrapped token.
     * 
     * @param world
     *            The name of the world that it occurred in
     * @param x
     *            The x coordinate of the location
     * @param y
     *            The y coordinate of the location
     * @param z
     *            The z coordinate of the location
     * @param eventCode
     *            The event code of the event
     * @param player
     *            The username of the player which caused the event to occur
     * @param itemtype
     *            The itemtype of the block changed if there is any
     * @param itemmeta
     *            The itemdata of the block changed if there is any
     * @param miscdata
     *            Additional miscellaneous data from this event
     */
    @Override
    public final void logEvent(final String world, final int x, final int y, final int z,
            final byte eventCode, final String player, final int itemtype, final byte itemmeta,
            final String miscdata) throws IllegalArgumentException, NullPointerException,
            IllegalStateException {
        this.token.logEvent(world, x, y, z, eventCode, player, itemtype, itemmeta, miscdata);
    }

}
