/* Part of the stand-in server: the entities other than players (dropped items, paintings, vehicles, mobs, experience
 * orbs). Each is a proxy of its Bukkit interface answered by one of these, which keeps the entity's fields. */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Art;
import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

final class StandInEntity implements InvocationHandler {
	static final AtomicInteger IDS = new AtomicInteger();

	private final Class<? extends Entity> kind;
	private final int id = IDS.incrementAndGet();
	private Location location;
	Player killer;
	private EntityDamageEvent lastDamage;
	private Entity passenger;
	private AnimalTamer owner;
	private Art art = Art.KEBAB;
	private ItemStack stack;
	private int experience;
	private boolean dead;

	private StandInEntity(Class<? extends Entity> kind, Location location) {
		this.kind = kind;
		this.location = location.clone();
	}

	static <T extends Entity> T create(Class<T> kind, Location location) {
		if (!kind.isInterface()) {
			throw new IllegalArgumentException("Cannot spawn an entity for " + kind.getName());
		}
		return kind.cast(Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] { kind },
				new StandInEntity(kind, location)));
	}

	static StandInEntity of(Entity entity) {
		return (StandInEntity) Proxy.getInvocationHandler(entity);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "getLocation":
			return location.clone();
		case "getWorld":
			return location.getWorld();
		case "teleport":
			location = ((Location) args[0]).clone();
			return true;
		case "getEntityId":
			return id;
		case "getType":
			for (EntityType type : EntityType.values()) {
				if (type.getEntityClass() != null && type.getEntityClass().isAssignableFrom(kind)) {
					return type;
				}
			}
			return EntityType.UNKNOWN;
		case "getPassenger":
			return passenger;
		case "setPassenger":
			passenger = (Entity) args[0];
			return true;
		case "getLastDamageCause":
			return lastDamage;
		case "setLastDamageCause":
			lastDamage = (EntityDamageEvent) args[0];
			return null;
		case "remove":
			dead = true;
			((StandInWorld) location.getWorld()).entities.remove(proxy);
			return null;
		case "isDead":
			return dead;
		case "getKiller":
			return killer;
		case "isTamed":
			return owner != null;
		case "getOwner":
			return owner;
		case "setOwner":
			owner = (AnimalTamer) args[0];
			return null;
		case "getArt":
			return art;
		case "setArt":
			art = (Art) args[0];
			return true;
		case "getItemStack":
			return stack;
		// The stack is kept and later returned as the same object, while Bukkit copies it on both
		// set and get, so changes made to it afterwards show here but not in Bukkit.
		case "setItemStack":
			stack = (ItemStack) args[0];
			return null;
		case "getExperience":
			return experience;
		case "setExperience":
			experience = (Integer) args[0];
			return null;
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return id;
		case "toString":
			return kind.getSimpleName() + "#" + id;
		default:
			// Every method not handled above throws here, where a real entity answers it.
			throw new UnsupportedOperationException(kind.getSimpleName() + "." + method.getName()
					+ " is not part of the stand-in");
		}
	}
}
