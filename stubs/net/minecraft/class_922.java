/* Stand-in for the game's LivingEntityRenderer: the method that picks an entity's render layer. */
package net.minecraft;

public abstract class class_922<T extends class_1309> {
    public abstract class_2960 method_3931(T entity);

    protected class_1921 method_24302(T entity, boolean showBody, boolean translucent, boolean showOutline) {
        return showBody ? class_1921.method_23578(method_3931(entity)) : null;
    }
}
