// Stand-in for NeoForge's mod loader: finds mods by META-INF/neoforge.mods.toml, builds their @Mod classes, subscribers and JEI plugins, and fires registration.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.gui.GhostDrag;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static List<ModContainer> mods;

    /** Loads every mod once; later calls return the same containers. The stand-in runs client and server in one JVM, so Dist is CLIENT. */
    public static synchronized List<ModContainer> load() {
        if (mods != null) return mods;
        List<ModContainer> loaded = new ArrayList<>();
        List<IModPlugin> plugins = new ArrayList<>();
        IEventBus modBus = BusBuilder.builder().build();
        try {
            // The host's own content is registered before any mod loads.
            for (Class<?> content : List.of(Blocks.class, Items.class, ChestBlockEntity.class)) Class.forName(content.getName(), true, content.getClassLoader());
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources(MODS_TOML))) {
                String toml;
                try (InputStream in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                List<Class<?>> classes = classesOf(url);
                // Each `modId = "..."` match in the text yields a container, dependency entries
                // included, whereas NeoForge parses the TOML and takes mod ids from its [[mods]]
                // tables only.
                Matcher matcher = MOD_ID.matcher(toml);
                while (matcher.find()) {
                    ModContainer container = new ModContainer(matcher.group(1));
                    Language.addNamespace(container.getModId());
                    for (Class<?> type : classes) {
                        Mod mod = type.getAnnotation(Mod.class);
                        if (mod != null && mod.value().equals(container.getModId())) construct(type, modBus, container);
                        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                        // The side is fixed to CLIENT, so a subscriber limited to DEDICATED_SERVER
                        // is never registered; NeoForge checks against the side actually running.
                        if (subscriber != null && subscriber.modid().equals(container.getModId()) && List.of(subscriber.value()).contains(Dist.CLIENT)) {
                            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                        }
                        if (type.isAnnotationPresent(JeiPlugin.class) && plugins.stream().noneMatch(type::isInstance)) {
                            plugins.add((IModPlugin) type.getDeclaredConstructor().newInstance());
                        }
                    }
                    loaded.add(container);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        BuiltInRegistries.ALL.forEach(registry -> modBus.post(new RegisterEvent(registry)));
        modBus.post(new RegisterPayloadHandlersEvent());
        Minecraft client = Minecraft.getInstance();
        modBus.post(new RegisterMenuScreensEvent(client.screens));
        modBus.post(new RegisterColorHandlersEvent.Block(client.blockColors));
        modBus.post(new RegisterColorHandlersEvent.Item(client.itemColors));
        plugins.forEach(plugin -> plugin.registerGuiHandlers(GhostDrag.INSTANCE));
        mods = List.copyOf(loaded);
        return mods;
    }

    /** Passes the mod bus, the container and the Dist to the constructor, by parameter type. */
    private static void construct(Class<?> type, IEventBus modBus, ModContainer container) throws ReflectiveOperationException {
        // The first public constructor is taken with no count check, and a class with none throws
        // ArrayIndexOutOfBoundsException; NeoForge requires exactly one public constructor.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = Stream.of(constructor.getParameterTypes())
                .map(parameter -> parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : Dist.CLIENT)
                .toArray();
        constructor.newInstance(arguments);
    }

    /** The classes beside a mods.toml (a folder or a jar) whose bytes name one of the annotations the loader reads. */
    private static List<Class<?>> classesOf(URL toml) throws IOException, ReflectiveOperationException {
        String text = toml.toString();
        URI root = URI.create(text.substring(0, text.length() - MODS_TOML.length()));
        FileSystem jar = root.getScheme().equals("jar") ? FileSystems.newFileSystem(root, Map.of()) : null;
        Path base = jar != null ? jar.getPath("/") : Path.of(root);
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (Stream.of("Lnet/neoforged/fml/common/Mod;", "Lnet/neoforged/fml/common/EventBusSubscriber;", "Lmezz/jei/api/JeiPlugin;").noneMatch(bytes::contains)) continue;
                String name = base.relativize(file).toString().replace('/', '.').replace('\\', '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length())));
            }
        } finally {
            if (jar != null) jar.close();
        }
        return classes;
    }

    private ModLoader() {}
}
