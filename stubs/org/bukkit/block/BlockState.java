/* Stand-in for Bukkit's BlockState, written from this plug-in's calls; not Bukkit's code. */
package org.bukkit.block;

import org.bukkit.material.MaterialData;

public class BlockState {
    private final MaterialData data;

    public BlockState(MaterialData data) {
        this.data = data;
    }

    public MaterialData getData() {
        return data;
    }
}
