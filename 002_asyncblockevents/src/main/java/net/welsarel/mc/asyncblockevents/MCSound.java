/*
 * Bundles a dig sound, a step sound, a volume and a pitch into shared constants, and nested
 * subclasses change which sound is reported for breaking or placing. getPlaceSound returns
 * getBreakSound by default, so a subclass that overrides only the break sound changes the place
 * sound too, as MCSoundLadder does. MCSoundStone and MCSoundAnvil override both.
 */
package net.welsarel.mc.asyncblockevents;

import org.bukkit.Sound;

public class MCSound {

	public static final MCSound STONE = new MCSound(Sound.DIG_STONE, Sound.STEP_STONE, 1.0F, 1.0F);
	public static final MCSound WOOD = new MCSound(Sound.DIG_WOOD, Sound.STEP_WOOD, 1.0F, 1.0F);
	public static final MCSound GRAVEL = new MCSound(Sound.DIG_GRAVEL, Sound.STEP_GRAVEL, 1.0F, 1.0F);
	public static final MCSound GRASS = new MCSound(Sound.DIG_GRASS, Sound.STEP_GRASS, 1.0F, 1.0F);
	/**
	 * STONE2 and DEFAULT are the same instance as STONE, so a reference comparison (==) treats all
	 * three as equal.
	 */
	public static final MCSound STONE2 = MCSound.STONE;
	/**
	 * Differs from STONE only by pitch 1.5.
	 */
	public static final MCSound STONE3 = new MCSound(Sound.DIG_STONE, Sound.STEP_STONE, 1.0F, 1.5F);
	/**
	 * The constructor's dig sound stays in the digSound field, but getBreakSound reports GLASS, so
	 * code reading the field directly sees DIG_STONE.
	 */
	public static final MCSound STONE_GLASS = new MCSoundStone(Sound.DIG_STONE, Sound.STEP_STONE, 1.0F, 1.0F);
	public static final MCSound WOOL = new MCSound(Sound.DIG_WOOL, Sound.STEP_WOOL, 1.0F, 1.0F);
	public static final MCSound SAND = new MCSound(Sound.DIG_SAND, Sound.STEP_SAND, 1.0F, 1.0F);
	public static final MCSound SNOW = new MCSound(Sound.DIG_SNOW, Sound.STEP_SNOW, 1.0F, 1.0F);
	public static final MCSound LADDER = new MCSoundLadder(Sound.DIG_WOOD, Sound.STEP_LADDER, 1.0F, 1.0F);
	/**
	 * Volume is 0.3 instead of the usual 1.0.
	 */
	public static final MCSound ANVIL = new MCSoundAnvil(Sound.DIG_STONE, Sound.STEP_STONE, 0.3F, 1.0F);
	public static final MCSound DEFAULT = MCSound.STONE;
	
	public final Sound digSound;
	public final Sound stepSound;
	public final float volume;
	public final float pitch;
	
	public MCSound(Sound digSound, Sound stepSound, float volume, float pitch) {
		this.digSound = digSound;
		this.stepSound = stepSound;
		this.volume = volume;
		this.pitch = pitch;
	}

	public float getVolume() {
		return volume;
	}

	public float getPitch() {
		return pitch;
	}

	public Sound getBreakSound() {
		return digSound;
	}

	public Sound getStepSound() {
		return stepSound;
	}

	/**
	 * Goes through getBreakSound rather than the field, so subclass overrides of the break sound
	 * also apply to placing.
	 */
	public Sound getPlaceSound() {
		return getBreakSound();
	}
	
	/**
	 * Fields are set as passed, but break reports GLASS and place reports STEP_STONE.
	 */
	public static class MCSoundStone extends MCSound {
		public MCSoundStone(Sound digSound, Sound stepSound, float volume, float pitch) {
			super(digSound, stepSound, volume, pitch);
		}
		@Override
		public org.bukkit.Sound getBreakSound() {
			return Sound.GLASS;
		}
		@Override
		public Sound getPlaceSound() {
			return Sound.STEP_STONE;
		}
	}
	/**
	 * The break sound, and through the inherited getPlaceSound the place sound, is always
	 * DIG_WOOD, whatever dig sound was passed in.
	 */
	public static class MCSoundLadder extends MCSound {
		public MCSoundLadder(Sound digSound, Sound stepSound, float volume, float pitch) {
			super(digSound, stepSound, volume, pitch);
		}
		@Override
		public org.bukkit.Sound getBreakSound() {
			return Sound.DIG_WOOD;
		}
	}
	/**
	 * Break always reports DIG_STONE and place reports ANVIL_LAND.
	 */
	public static class MCSoundAnvil extends MCSound {
		public MCSoundAnvil(Sound digSound, Sound stepSound, float volume, float pitch) {
			super(digSound, stepSound, volume, pitch);
		}
		@Override
		public org.bukkit.Sound getBreakSound() {
			return Sound.DIG_STONE;
		}
		@Override
		public Sound getPlaceSound() {
			return Sound.ANVIL_LAND;
		}
	}
}
