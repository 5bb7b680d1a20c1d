// Stand-in for JEI's ITypedIngredient: an ingredient being dragged.
package mezz.jei.api.ingredients;

@FunctionalInterface
public interface ITypedIngredient<T> {
    T getIngredient();
}
