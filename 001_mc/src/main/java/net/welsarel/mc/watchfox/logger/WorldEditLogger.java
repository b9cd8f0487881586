/*
 * Provides base types for logging WorldEdit edits through WatchFox: an edit session and a session
 * factory that both carry a plugin token, and the session also keeps the acting player's name.
 * newToken registers the "worldedit" plugin and its block-change action, whose translator turns an
 * event into a sentence. Subclasses supply the concrete factory methods, and revert puts back
 * whatever factory was saved in oldFactory.
 */
package net.welsarel.mc.watchfox.logger;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.EditSessionFactory;
import com.sk89q.worldedit.LocalPlayer;
import com.sk89q.worldedit.LocalWorld;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bags.BlockBag;

import net.welsarel.mc.watchfox.WatchFox;
import net.welsarel.mc.watchfox.api.EventTranslator;
import net.welsarel.mc.watchfox.api.PluginToken;
import net.welsarel.mc.watchfox.api.SimpleEvent;

public abstract class WorldEditLogger {

	/**
	 * Factory that revert restores; if it is still null, revert hands null to WorldEdit.
	 */
	public EditSessionFactory oldFactory = null;

	public void revert()
	{
		// Catching Throwable also swallows Errors, so revert never throws.
		try {
			WorldEdit.getInstance().setEditSessionFactory(oldFactory);
		} catch (Throwable e) {
		}
	}

	public static abstract class WatchFoxEditSession extends EditSession
	{

		protected final PluginToken token;
		protected final String player;

		public WatchFoxEditSession(PluginToken token, LocalWorld world, int maxBlocks, LocalPlayer player)
		{
			super(world, maxBlocks);
			this.token = token;
			// Only the name is kept; a null player throws NullPointerException here, after the
			// super call.
			this.player = player.getName();
		}

		public WatchFoxEditSession(PluginToken token, LocalWorld world, int maxBlocks, BlockBag blockBag, LocalPlayer player)
		{
			super(world, maxBlocks, blockBag);
			this.token = token;
			this.player = player.getName();
		}

	}

	public static abstract class WatchFoxEditSessionFactory extends EditSessionFactory
	{

		protected final PluginToken token;

		public WatchFoxEditSessionFactory(PluginToken token)
		{
			this.token = token;
		}

		@Override
		public abstract EditSession getEditSession(LocalWorld world, int maxBlocks, LocalPlayer player);

		@Override
		public abstract EditSession getEditSession(LocalWorld world, int maxBlocks, BlockBag blockBag, LocalPlayer player);

	}

	public static PluginToken newToken()
	{
		PluginToken token = WatchFox.instance.registerPlugin("worldedit");

		// Both aliases name one action, and the translator renders it as "<player> changed block
		// to a <name>".
		token.registerAction(new String[]{"worldedit_block_change", "we_block_change"}, (byte) 0, true, new EventTranslator()
		{
			@Override
			public String translate(SimpleEvent event)
			{
				return event.player + " changed block to a " + Logger.name(event);
			}
		}, WatchFox.wflogger.blockplace);

		return token;
	}

}
