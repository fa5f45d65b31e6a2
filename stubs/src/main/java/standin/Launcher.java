// Stand-in launcher: it plays Forge's mod loader, the dedicated server's console and one player's client.
// Each line of standard input is one console line (see README); at its end the server stops and saves.
package standin;

import com.alrex.parcool.common.action.ActionProcessor;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class Launcher {
    // Where the stand-ins for TaCZ, LRTactical, CAPS Tactical Gear, ParCool and Create keep their mod classes.
    private static final List<String> STANDIN_MODS = List.of("com/tacz", "me/xjqsh", "net/mcreator", "com/alrex", "com/simibubi");

    // How far a player reaches to right-click an entity.
    private static final double ENTITY_REACH = 6.0D;

    private final Path runDir;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();
    private MinecraftServer server;
    private String pendingClient;
    // Joined players are operators, except those the console took it from (by lower-case name).
    private final Set<String> deopped = new HashSet<>();
    // Ticks from standard input take 50 ms each, as on a server at 20 ticks per second, so the mod's
    // clock-based timers run as in a game; a launcher driven in process ticks as fast as it can.
    private boolean realTime;
    private long nextTickAt;

    public Launcher(Path runDir) {
        this.runDir = runDir;
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(Path.of(args.length > 0 ? args[0] : "run"));
        launcher.realTime = true;
        launcher.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            launcher.line(line);
        }
        launcher.stop();
    }

    // Forge's loading: the @Mod class is built, configs are read, the subscribers are registered and the
    // mod-bus events are posted; then the server starts with its world.
    public void start() throws Exception {
        FMLPaths.setGameDir(runDir);
        // The stand-ins for the optional mods come first, as the other jars of Forge's mods folder: each
        // is built with its id active, so it counts as loaded and registers its entries on the buses.
        List<Class<?>> classes = new ArrayList<>();
        for (String folder : STANDIN_MODS) classes.addAll(construct(modClasses(folder)));
        classes.addAll(construct(modClasses("com/fenvanex/zero")));
        // Every config, the SERVER type too, is read here from the config folder; Forge reads
        // SERVER configs per world, from that world's serverconfig folder, when the server starts.
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            config.getSpec().load(file);
            config.getSpec().save(file);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        // Only the block and item registries get a RegisterEvent, so entries deferred for
        // ENTITY_TYPES stay unbound; Forge posts one for every registry.
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
        modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
        modBus.post(new FMLCommonSetupEvent());
        // Both setup events run one after the other on this thread; a dedicated server never posts
        // FMLClientSetupEvent, and Forge dispatches these events to mods in parallel.
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        RegisterGuiOverlaysEvent overlayEvent = new RegisterGuiOverlaysEvent();
        modBus.post(overlayEvent);
        overlays.addAll(overlayEvent.getOverlays());
        modBus.post(new EntityRenderersEvent.AddLayers(new EntityRendererProvider.Context()));

        server = new MinecraftServer(runDir.resolve("world"));
        SimpleChannel.setLocalClientPlayer(() -> {
            net.minecraft.client.player.LocalPlayer local = Minecraft.m_91087_().f_91074_;
            return local == null ? null : (ServerPlayer) local.source();
        });
        for (ServerLevel level : server.m_129785_()) ForgeChunkManager.validateTickets(level);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public void stop() throws IOException {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.getSpec().save(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        }
    }

    public MinecraftServer server() {
        return server;
    }

    // One console line.
    public void line(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (line.isBlank() || line.startsWith("#")) return;
            if (w[0].startsWith("/")) {
                command(CommandSourceStack.console(server), line.trim().substring(1));
                return;
            }
            switch (w[0]) {
                case "as" -> command(CommandSourceStack.player(player(w[1])), line.trim().split("\\s+", 3)[2].substring(1));
                case "join" -> {
                    ServerPlayer player = new ServerPlayer(server, server.m_129783_(),
                            UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8)), w[1],
                            w.length > 2 ? w[2] : "en_us", !deopped.contains(w[1].toLowerCase(Locale.ROOT)));
                    // A client that asked for this player connects with it, so it sees the login packets.
                    if (w[1].equals(pendingClient)) Minecraft.m_91087_().login(player, player.getLanguage());
                    server.m_6846_().placeNewPlayer(player);
                }
                case "leave" -> server.m_6846_().remove(player(w[1]));
                case "op", "deop" -> operator(w[1], w[0].equals("op"));
                case "give" -> give(player(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
                case "tick" -> {
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) tick();
                }
                case "respawn" -> server.m_6846_().respawn(player(w[1]));
                case "tp" -> {
                    ServerPlayer player = player(w[1]);
                    player.m_6021_(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    if (w.length > 6) {
                        player.m_146922_(Float.parseFloat(w[5]));
                        player.m_146926_(Float.parseFloat(w[6]));
                    }
                }
                case "attack" -> attack(player(w[1]), player(w[2]), w.length > 3 ? Float.parseFloat(w[3]) : 1.0F);
                case "use" -> use(player(w[1]));
                case "release" -> player(w[1]).m_21253_();
                case "sneak" -> player(w[1]).setShiftKeyDown("on".equals(w[2]));
                case "player" -> printPlayer(player(w[1]));
                case "useon" -> useOn(player(w[1]), pos(w, 2));
                case "interact" -> interact(player(w[1]));
                case "hit" -> MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player(w[1]), pos(w, 2), Direction.UP));
                case "break" -> breakBlock(player(w[1]), pos(w, 2));
                case "place" -> place(player(w[1]), pos(w, 2), w[5]);
                case "block" -> System.out.println("[block] " + w[1] + " " + w[2] + " " + w[3] + ": "
                        + ForgeRegistries.BLOCKS.getKey(server.m_129783_().m_8055_(pos(w, 1)).m_60734_()));
                case "drop" -> {
                    ServerPlayer player = player(w[1]);
                    ItemStack held = player.m_21205_();
                    ItemStack one = held.m_41777_();
                    one.m_41764_(1);
                    held.m_41774_(1);
                    player.m_36176_(one, true);
                }
                case "select" -> player(w[1]).f_8906_.handleSetCarriedItem(new ServerboundSetCarriedItemPacket(Integer.parseInt(w[2])));
                case "jump" -> {
                    ServerPlayer player = player(w[1]);
                    MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
                    net.minecraft.client.player.LocalPlayer local = Minecraft.m_91087_().f_91074_;
                    if (local != null && local.m_20148_().equals(player.m_20148_())) {
                        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(local));
                    }
                }
                case "parkour" -> {
                    ServerPlayer player = player(w[1]);
                    ActionProcessor.start(player, w[2]);
                    net.minecraft.client.player.LocalPlayer local = Minecraft.m_91087_().f_91074_;
                    if (local != null && local.m_20148_().equals(player.m_20148_())) ActionProcessor.start(local, w[2]);
                }
                case "client" -> {
                    if (server.m_6846_().m_11255_(w[1]) == null) {
                        pendingClient = w[1];
                        System.out.println("[launcher] the client logs in when " + w[1] + " joins");
                    } else {
                        Minecraft.m_91087_().login(player(w[1]), player(w[1]).getLanguage());
                    }
                }
                case "key" -> key(w[1], w.length > 2 ? w[2] : "");
                case "screen" -> {
                    Minecraft minecraft = Minecraft.m_91087_();
                    if (minecraft.f_91080_ == null) {
                        System.out.println("[screen] none");
                        return;
                    }
                    System.out.println("[screen] " + I18n.plain(minecraft.f_91080_.getTitle()));
                    print(minecraft.renderScreen());
                }
                case "click" -> Minecraft.m_91087_().click(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                case "world" -> Minecraft.m_91087_().renderWorld().forEach(text -> System.out.printf("  %s (at %.1f %.1f %.1f)%n",
                        text.text(), text.x(), text.y(), text.z()));
                case "hud" -> {
                    GuiGraphics graphics = new GuiGraphics();
                    for (NamedGuiOverlay overlay : overlays) {
                        if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(overlay))) {
                            // No RenderGuiOverlayEvent.Post follows, which Forge posts after each
                            // overlay it draws.
                            overlay.overlay().render(new ForgeGui(), graphics, 1.0F, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
                        }
                    }
                    print(graphics);
                }
                default -> System.out.println("[launcher] unknown line: " + line);
            }
        } catch (RuntimeException exception) {
            System.out.println("[launcher] " + line.trim() + ": " + exception);
        }
    }

    private void command(CommandSourceStack source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(exception.getMessage()));
        }
    }

    // One server tick, and one client tick when a client is logged in.
    private void tick() {
        if (realTime) {
            long wait = nextTickAt - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
            nextTickAt = System.currentTimeMillis() + 50;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        List<ServerPlayer> players = List.copyOf(server.m_6846_().m_11314_());
        // Every player's START event comes before the server tick and every END after it; in a
        // real server each player's pair wraps that player's own tick inside the level tick.
        players.forEach(player -> MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player)));
        server.tickServer();
        players.forEach(player -> MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player)));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        // The client tick follows the server tick on the same thread; a real client ticks on its
        // own thread.
        if (Minecraft.m_91087_().f_91074_ != null) clientTick();
    }

    private void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        Minecraft.m_91087_().tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // A key mapping's key: pressed and let go around one client tick, or only pressed ("hold", then a
    // client tick) or only let go ("release").
    private void key(String name, String how) {
        KeyMapping mapping = KeyMapping.byName(name);
        if (mapping == null) throw new IllegalArgumentException("Unknown key mapping " + name);
        if (!how.isEmpty() && !how.equals("hold") && !how.equals("release")) throw new IllegalArgumentException("hold or release, not " + how);
        if (!how.equals("release")) {
            Minecraft.m_91087_().pressKey(mapping.getType(), mapping.getKey());
            clientTick();
        }
        if (!how.equals("hold")) Minecraft.m_91087_().releaseKey(mapping.getType(), mapping.getKey());
    }

    // The console's op and deop: the player's permission level at once, and at its next logins.
    private void operator(String name, boolean op) {
        // The deopped names live only in memory and are lost at stop; a vanilla server keeps its
        // operators in ops.json and gives everyone else level 0.
        if (op) deopped.remove(name.toLowerCase(Locale.ROOT));
        else deopped.add(name.toLowerCase(Locale.ROOT));
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player != null) player.setPermissionLevel(op ? ServerPlayer.OPERATOR_PERMISSION_LEVEL : 0);
        System.out.println("[console] Made " + name + (op ? " a server operator" : " no longer a server operator"));
    }

    // The console's give: the stack goes into the inventory, what does not fit drops at the player.
    private static void give(ServerPlayer player, String itemId, int count) {
        ResourceLocation id = new ResourceLocation(itemId);
        if (!ForgeRegistries.ITEMS.containsKey(id)) throw new IllegalArgumentException("Unknown item " + itemId);
        // The whole count becomes one stack, even above the item's stack size; vanilla's give
        // splits it into stacks of at most that size.
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id), count);
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        System.out.println("[console] Gave " + count + " [" + itemId + "] to " + player.m_6302_());
    }

    private void attack(ServerPlayer attacker, ServerPlayer target, float amount) {
        if (!MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(attacker, target))) {
            // A fixed amount of damage, with no weapon, attack attributes, critical hit or
            // knockback as Player.attack would apply.
            target.m_6469_(attacker.m_9236_().m_269111_().m_269075_(attacker), amount);
        }
    }

    // Right-click in the air with the held item.
    private void use(ServerPlayer player) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) return;
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) return;
        // Cooldowns are not checked, so an item on cooldown is still used; the server's own item
        // use passes on it.
        InteractionResultHolder<ItemStack> result = held.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        player.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, result.m_19095_());
    }

    // Right-click on the top face of a block: the block's own use first (a chest opens), unless the
    // player sneaks with an item in hand; when the block does nothing, the held item's.
    private void useOn(ServerPlayer player, BlockPos pos) {
        // Only cancelling counts; the event's useBlock and useItem settings that Forge honours are
        // not read.
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, Direction.UP))) return;
        ItemStack held = player.m_21205_();
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos).m_82520_(0.0D, 0.5D, 0.0D), Direction.UP, pos, false);
        // Only the main hand counts for sneaking; vanilla also skips the block's use when only the
        // off hand holds an item.
        if (!(player.m_6144_() && !held.m_41619_())) {
            BlockState state = player.m_9236_().m_8055_(pos);
            if (state.m_60734_().m_6227_(state, player.m_9236_(), pos, player, InteractionHand.MAIN_HAND, hit) != InteractionResult.PASS) return;
        }
        if (held.m_41619_()) return;
        held.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    // Right-click on the entity the player looks at within reach: EntityInteractSpecific, then
    // EntityInteract, then the entity's own answer to the held item; a cancelled event ends it.
    private void interact(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(ENTITY_REACH));
        Entity target = null;
        double nearest = Double.MAX_VALUE;
        // Every entity is a candidate, with a fixed reach of six blocks and no pickable or
        // spectator test; the vanilla client picks only pickable entities.
        for (Entity entity : player.m_284548_().m_8583_()) {
            AABB box = entity.m_20191_();
            Optional<Vec3> hit = box.m_82390_(eye) ? Optional.of(eye) : box.m_82371_(eye, end);
            if (entity != player && hit.isPresent() && eye.m_82557_(hit.get()) < nearest) {
                target = entity;
                nearest = eye.m_82557_(hit.get());
            }
        }
        if (target == null) throw new IllegalArgumentException(player.m_6302_() + " looks at no entity within reach");
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, target))) return;
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target))) return;
        // When the entity passes, vanilla goes on to the held item's interaction with a living
        // entity; that step is not taken here.
        target.m_6096_(player, InteractionHand.MAIN_HAND);
    }

    private void breakBlock(ServerPlayer player, BlockPos pos) {
        if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.m_9236_(), pos, player))) {
            // The block just turns to air, with no drops, tool wear or the block's own break
            // handling as in a real break.
            player.m_9236_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    private void place(ServerPlayer player, BlockPos pos, String blockId) {
        ResourceLocation id = new ResourceLocation(blockId);
        if (!ForgeRegistries.BLOCKS.containsKey(id)) throw new IllegalArgumentException("Unknown block " + blockId);
        BlockState before = player.m_9236_().m_8055_(pos);
        // The block's default state goes in and nothing leaves the inventory; a real placement
        // asks the block for its placement state and uses up the item.
        BlockState state = ForgeRegistries.BLOCKS.getValue(id).m_49966_();
        player.m_9236_().m_7731_(pos, state, 3);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player.m_9236_(), pos, player))) {
            player.m_9236_().m_7731_(pos, before, 3);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return player;
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    // What the player's own screen and inventory would show.
    private static void printPlayer(ServerPlayer player) {
        System.out.printf("[player] %s at %.1f %.1f %.1f (yaw %.0f, pitch %.0f) | health %.1f/%.1f | food %d, saturation %.1f | %s | slot %d%n",
                player.m_6302_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_(),
                player.m_21223_(), player.m_21233_(), player.m_36324_().m_38702_(), player.m_36324_().m_38722_(),
                player.f_8941_.m_9290_().m_46405_(), player.m_150109_().f_35977_);
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_()) continue;
            String where = slot < 36 ? "slot " + slot : slot == 40 ? "offhand" : "armour " + List.of("feet", "legs", "chest", "head").get(slot - 36);
            System.out.println("  " + where + ": " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " x" + stack.m_41613_()
                    + (stack.m_41782_() ? " " + stack.m_41783_() : ""));
        }
    }

    private static void print(GuiGraphics graphics) {
        graphics.texts().forEach(text -> System.out.println("  " + text.text()));
    }

    // Builds the @Mod classes among them, each with its own id active, as Forge constructs a mod.
    private static List<Class<?>> construct(List<Class<?>> classes) throws Exception {
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) continue;
            ModLoadingContext.get().setActiveNamespace(mod.value());
            type.getConstructor().newInstance();
        }
        return classes;
    }

    // A mod's classes under one folder, as Forge's scan of the mod file finds them (not initialised).
    private static List<Class<?>> modClasses(String folder) throws Exception {
        Path root = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve(folder))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                classes.add(Class.forName(name, false, Launcher.class.getClassLoader()));
            }
        }
        return classes;
    }
}
