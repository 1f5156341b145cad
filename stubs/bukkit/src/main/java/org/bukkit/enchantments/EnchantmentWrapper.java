// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults and XSeries call.
package org.bukkit.enchantments;

/**
 * The class of the {@link Enchantment} constants, as on Bukkit before 1.20.5.
 */
public class EnchantmentWrapper extends Enchantment {

    private static final long serialVersionUID = 1L;

    public EnchantmentWrapper(String name) {
        super(name);
    }

    public Enchantment getEnchantment() {
        return this;
    }
}
