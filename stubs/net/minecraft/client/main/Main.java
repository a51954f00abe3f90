/*
 * Stand-in for the game's main class, the game's part and no more: it loads the entrypoints of
 * the mod's fabric.mod.json, calls them, then plays the commands it reads from standard input
 * (see the README), printing what the game would show. End of input ends the game.
 */
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.TextureUtil;
import com.replaymod.replay.ReplayModReplay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import me.veldanor.skin_changer.client.ClientController;
import me.veldanor.skin_changer.common.models.PlayerModel;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        // Of the game's many launch options only --gameDir is read, passed on to the loader
        // through the fabric.gameDir property.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) System.setProperty("fabric.gameDir", args[i + 1]);
        }
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        System.exit(0);
    }

    /** Creates the client on this thread and calls the mod's main, then client, entrypoints. */
    public static void start() {
        class_310.method_1551();
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    public static void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        class_310 client = class_310.method_1551();
        switch (words[0]) {
            case "join" -> {
                GameProfile profile = new GameProfile(UUID.fromString(words[1]), words[2]);
                class_634 handler = new class_634();
                handler.addPlayerListEntry(profile);
                client.field_1724 = new class_746(profile, handler);
                client.field_1687 = new class_638();
                client.field_1687.addEntity(client.field_1724);
                ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking.getSender(), client);
                System.out.println("joined as " + profile.getName());
            }
            case "player" -> {
                String[] rest = words[2].split("\\s+");
                double[] xyz = new double[3];
                for (int i = 0; i < 3 && i + 1 < rest.length; i++) xyz[i] = Double.parseDouble(rest[i + 1]);
                GameProfile profile = new GameProfile(UUID.fromString(words[1]), rest[0]);
                client.method_1562().addPlayerListEntry(profile);
                client.field_1687.addEntity(new class_742(profile, new class_243(xyz[0], xyz[1], xyz[2])));
                System.out.println("player " + profile.getName() + " loaded");
            }
            case "unload" -> client.field_1687.removeEntity(UUID.fromString(words[1]));
            case "packet" -> {
                byte[] body = (words.length > 2 ? words[2] : "").getBytes(StandardCharsets.UTF_8);
                if (!ClientPlayNetworking.receive(class_2960.method_60654(words[1]), body)) {
                    System.out.println("unknown channel " + words[1]);
                }
            }
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    client.tick();
                    // Each tick is followed by a 50 ms pause, the game's pace of 20 ticks a
                    // second, with no frames rendered between.
                    Thread.sleep(50);
                }
            }
            case "render" -> {
                class_1657 player = client.field_1687.method_18470(UUID.fromString(words[1]));
                PlayerModel model = new PlayerModel(player.method_7334());
                class_2960 texture = ClientController.getSkinTexture(model);
                if (texture == null) texture = ((class_742) player).method_52814().comp_1626();
                System.out.println("render " + model.getName() + ": texture=" + texture + " alpha=" + ClientController.getAlpha(model));
            }
            case "textures" -> {
                for (class_2960 id : client.method_1531().ids()) {
                    class_1011 image = TextureUtil.getImage(client.method_1531().method_4619(id).method_4624());
                    System.out.println("texture " + id + (image == null ? "" : " " + image.method_4307() + "x" + image.method_4323()));
                }
            }
            case "save" -> {
                class_1044 texture = client.method_1531().method_4619(class_2960.method_60654(words[1]));
                class_1011 image = texture == null ? null : TextureUtil.getImage(texture.method_4624());
                if (image == null) {
                    System.out.println("no image uploaded to " + words[1]);
                } else {
                    image.method_4314(Path.of(words[2]));
                    System.out.println("saved " + words[1] + " to " + words[2]);
                }
            }
            case "replay" -> {
                if (words[1].equals("on")) ReplayModReplay.instance.startReplay();
                else ReplayModReplay.instance.stopReplay();
                System.out.println("replay " + words[1]);
            }
            case "disconnect" -> {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client);
                client.field_1724 = null;
                client.field_1687 = null;
                System.out.println("disconnected");
            }
            default -> System.out.println("unknown command " + words[0]);
        }
    }
}
