/*
 * Reads every YAML file in the PlayerVaults data folder, taking the file name as the owner UUID
 * and each top-level key of the form vault plus a number as one vault. Each payload is turned into
 * items by trying the PlayerVaultsX serializer class when it loads, then a direct CardboardBox
 * reader, then Bukkit serialization, and the items are written through the context under that same
 * number. Bad keys and blank payloads are skipped silently; payloads that cannot be decoded or
 * stored are logged as failures.
 */
package com.zentelio.litelegacy.cocovaults5.importer;

import com.zentelio.litelegacy.cocovaults5.codec.BukkitCodec;
import de.tr7zw.changeme.nbtapi.NBT;
import com.zentelio.litelegacy.cocovaults5.util.Bytes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Imports PlayerVaultsX from its per-player YAML files.
 *
 * <p>Payloads go through PlayerVaultsX's own {@code fromStorage} where it exists, through its
 * private {@code readInventory} where only that exists, and are otherwise read as CardboardBox
 * framing or, failing that, Bukkit serialization.
 */
public final class PlayerVaultsXImporter implements Importer {

    private static final String SERIALIZER = "com.drtshock.playervaults.vaultmanagement.CardboardBoxSerialization";
    private final Path plugins;

    public PlayerVaultsXImporter(Path plugins) {
        this.plugins = plugins;
    }

    @Override
    public String name() {
        return "PlayerVaultsX";
    }

    private File folder() {
        File root = plugins.resolve("PlayerVaults").toFile();
        // newvaults is preferred when both folders exist; with neither, available reports false
        // and run throws.
        for (String candidate : new String[] {"newvaults", "vaults"}) {
            File dir = new File(root, candidate);
            if (dir.isDirectory()) {
                return dir;
            }
        }
        return null;
    }

    @Override
    public boolean available() {
        File dir = folder();
        File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".yml"));
        return files != null && files.length > 0;
    }

    @Override
    public void run(ImportContext context, String argument) throws Exception {
        File dir = folder();
        if (dir == null) {
            throw new IllegalStateException("plugins/PlayerVaults/newvaults was not found");
        }
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            UUID owner;
            try {
                // Names end in .yml from the filter, so dropping the last four characters leaves
                // the base name; a non-UUID name is skipped.
                owner = UUID.fromString(file.getName().substring(0, file.getName().length() - 4));
            } catch (IllegalArgumentException notAPlayerFile) {
                continue;
            }
            YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
            for (String key : data.getKeys(false)) {
                if (!key.startsWith("vault")) {
                    continue;
                }
                int number;
                try {
                    // vault3 gives 3 with no offset; a bare vault or vaultA is skipped, and vault0
                    // is rejected by the context's check for numbers below 1 and logged as a
                    // failure.
                    number = Integer.parseInt(key.substring("vault".length()));
                } catch (NumberFormatException junk) {
                    continue;
                }
                String payload = data.getString(key);
                if (Bytes.isBlank(payload)) {
                    continue;
                }
                try {
                    context.write(owner, number, decode(payload, owner + " " + key), null);
                } catch (Exception broken) {
                    context.fail(owner + " " + key, broken);
                }
            }
        }
    }

    private static ItemStack[] decode(String payload, String where) throws Exception {
        Class<?> serializer = serializer();
        if (serializer != null) {
            try {
                // When fromStorage exists, any exception it throws propagates out of decode; only
                // a null result falls through to the readers below.
                Method fromStorage = serializer.getMethod("fromStorage", String.class, String.class);
                ItemStack[] contents = (ItemStack[]) fromStorage.invoke(null, payload, where);
                if (contents != null) {
                    return contents;
                }
            } catch (NoSuchMethodException olderThanThat) {
                // Without fromStorage, the private readInventory gets the MIME-decoded bytes and
                // its result is returned as is, even when null.
                Method readInventory = serializer.getDeclaredMethod("readInventory", byte[].class);
                readInventory.setAccessible(true);
                return (ItemStack[]) readInventory.invoke(null, (Object) Base64.getMimeDecoder().decode(payload));
            }
        }
        // No serializer class or no result from it: try CardboardBox framing, then Bukkit serialization.
        byte[] bytes = Base64.getMimeDecoder().decode(payload);
        // The MIME decoder above skips line breaks and other characters outside the Base64
        // alphabet, so wrapped payloads still decode.
        try {
            return cardboardBox(bytes);
        } catch (Exception wrongFormat) {
            try {
                return new BukkitCodec().read(bytes);
            } catch (Exception notBukkit) {
                // When both readers fail, the CardboardBox exception is the one reported.
                throw wrongFormat;
            }
        }
    }

    /**
     * Reads CardboardBox framing directly: an item count, then each item as length-prefixed NBT,
     * where a single zero byte marks an empty slot.
     */
    private static ItemStack[] cardboardBox(byte[] bytes) throws Exception {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int count = input.readInt();
            // A count outside 0 to 1024 is taken to mean the bytes are in some other format, which
            // sends decode on to Bukkit serialization.
            if (count < 0 || count > 1024) {
                throw new IllegalStateException("not CardboardBox data");
            }
            ItemStack[] contents = new ItemStack[count];
            for (int i = 0; i < count; i++) {
                // Each item is a four-byte big-endian length followed by that many bytes; a stream
                // that ends early throws EOFException, which decode also treats as the wrong
                // format.
                byte[] item = new byte[input.readInt()];
                input.readFully(item);
                // A one-byte item holding zero leaves its slot null, so empty slots keep their
                // positions in the array.
                if (item.length != 1 || item[0] != 0) {
                    contents[i] = NBT.itemStackFromNBT(NBT.readNBT(new ByteArrayInputStream(item)));
                }
            }
            return contents;
        }
    }

    private static Class<?> serializer() {
        try {
            return Class.forName(SERIALIZER);
        } catch (ClassNotFoundException absent) {
            return null;
        }
    }
}
