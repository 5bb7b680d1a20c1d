// Stand-in for JEI's runtime: keeps the plugins' ghost handlers and drops a dragged ingredient on a screen point.
package mezz.jei.gui;

import java.util.HashMap;
import java.util.Map;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import net.minecraft.client.gui.screens.Screen;

public final class GhostDrag implements IGuiHandlerRegistration {
    public static final GhostDrag INSTANCE = new GhostDrag();
    private final Map<Class<?>, IGhostIngredientHandler<?>> handlers = new HashMap<>();

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<? extends T> guiClass, IGhostIngredientHandler<T> handler) { handlers.put(guiClass, handler); }

    /** Gives the ingredient to the target under the point; false when the screen has no handler or no target there. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <I> boolean drop(Screen screen, I ingredient, int x, int y) {
        IGhostIngredientHandler handler = handlers.get(screen.getClass());
        if (handler == null) return false;
        var targets = (java.util.List<IGhostIngredientHandler.Target<I>>) handler.getTargetsTyped(screen, () -> ingredient, true);
        var hit = targets.stream().filter(target -> target.getArea().contains(x, y)).findFirst();
        hit.ifPresent(target -> target.accept(ingredient));
        handler.onComplete();
        return hit.isPresent();
    }
}
