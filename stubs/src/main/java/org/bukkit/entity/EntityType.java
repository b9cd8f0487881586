/* Stand-in for the Bukkit API's org.bukkit.entity.EntityType: the entity kinds with their save names and ids. */
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

public enum EntityType {
	/**
	 * Many kinds here, such as EXPERIENCE_ORB and ARROW, have a null entity class where Bukkit
	 * gives each its own interface, so getEntityClass returns null for them in this stub.
	 */
	DROPPED_ITEM("Item", Item.class, 1), EXPERIENCE_ORB("XPOrb", null, 2), PAINTING("Painting", Painting.class, 9),
	ARROW("Arrow", null, 10), SNOWBALL("Snowball", null, 11), FIREBALL("Fireball", null, 12),
	SMALL_FIREBALL("SmallFireball", null, 13), ENDER_PEARL("ThrownEnderpearl", null, 14),
	ENDER_SIGNAL("EyeOfEnderSignal", null, 15), THROWN_EXP_BOTTLE("ThrownExpBottle", null, 17),
	ITEM_FRAME("ItemFrame", null, 18), WITHER_SKULL("WitherSkull", null, 19), PRIMED_TNT("PrimedTnt", null, 20),
	FALLING_BLOCK("FallingSand", null, 21), FIREWORK("FireworksRocketEntity", null, 22),
	MINECART("Minecart", Minecart.class, 40), BOAT("Boat", Boat.class, 41), CREEPER("Creeper", Creeper.class, 50),
	SKELETON("Skeleton", Skeleton.class, 51), SPIDER("Spider", Spider.class, 52), GIANT("Giant", Giant.class, 53),
	ZOMBIE("Zombie", Zombie.class, 54), SLIME("Slime", Slime.class, 55), GHAST("Ghast", Ghast.class, 56),
	PIG_ZOMBIE("PigZombie", PigZombie.class, 57), ENDERMAN("Enderman", Enderman.class, 58),
	CAVE_SPIDER("CaveSpider", CaveSpider.class, 59), SILVERFISH("Silverfish", Silverfish.class, 60),
	BLAZE("Blaze", Blaze.class, 61), MAGMA_CUBE("LavaSlime", MagmaCube.class, 62),
	ENDER_DRAGON("EnderDragon", EnderDragon.class, 63), WITHER("WitherBoss", null, 64), BAT("Bat", null, 65),
	WITCH("Witch", null, 66), PIG("Pig", Pig.class, 90), SHEEP("Sheep", Sheep.class, 91), COW("Cow", Cow.class, 92),
	CHICKEN("Chicken", Chicken.class, 93), SQUID("Squid", Squid.class, 94), WOLF("Wolf", Wolf.class, 95),
	MUSHROOM_COW("MushroomCow", MushroomCow.class, 96), SNOWMAN("SnowMan", Snowman.class, 97),
	OCELOT("Ozelot", Ocelot.class, 98), IRON_GOLEM("VillagerGolem", IronGolem.class, 99),
	VILLAGER("Villager", Villager.class, 120), ENDER_CRYSTAL("EnderCrystal", null, 200),
	PLAYER(null, Player.class, -1), UNKNOWN(null, null, -1);

	private static final Map<Integer, EntityType> BY_ID = new HashMap<>();
	private static final Map<String, EntityType> BY_NAME = new HashMap<>();

	static {
		for (EntityType type : values()) {
			if (type.typeId > 0) {
				BY_ID.put((int) type.typeId, type);
			}
			if (type.name != null) {
				BY_NAME.put(type.name.toLowerCase(), type);
			}
		}
	}

	private final String name;
	private final Class<? extends Entity> clazz;
	private final short typeId;

	EntityType(String name, Class<? extends Entity> clazz, int typeId) {
		this.name = name;
		this.clazz = clazz;
		this.typeId = (short) typeId;
	}

	public String getName() {
		return name;
	}

	public Class<? extends Entity> getEntityClass() {
		return clazz;
	}

	public short getTypeId() {
		return typeId;
	}

	public static EntityType fromId(int id) {
		return BY_ID.get(id);
	}
}
