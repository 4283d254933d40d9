/* Stand-in for Bukkit's ShapedRecipe, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class ShapedRecipe {
    private final ItemStack result;
    private String[] shape;
    private final Map<Character, MaterialData> ingredients = new HashMap<Character, MaterialData>();

    public ShapedRecipe(ItemStack result) {
        this.result = new ItemStack(result);
    }

    public ShapedRecipe shape(String... shape) {
        this.shape = shape;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new MaterialData(ingredient, (byte) 0));
    }

    public ShapedRecipe setIngredient(char key, MaterialData ingredient) {
        ingredients.put(key, ingredient);
        return this;
    }

    public ItemStack getResult() {
        return new ItemStack(result);
    }

    /**
     * True for a recipe of one row that asks for these items, type and data, in this order.
     */
    public boolean matches(ItemStack... row) {
        if (shape.length != 1 || shape[0].length() != row.length) {
            return false;
        }
        for (int i = 0; i < row.length; i++) {
            MaterialData ingredient = ingredients.get(shape[0].charAt(i));
            if (ingredient.getItemType() != row[i].getType() || ingredient.getData() != row[i].getDurability()) {
                return false;
            }
        }
        return true;
    }
}
