// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: only the members that the mod calls.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class Builder { }
    public static class ConfigValue<T> implements java.util.function.Supplier<T> { public T get() { return null; } }
    public static class BooleanValue extends ConfigValue<Boolean> { }
    public static class IntValue extends ConfigValue<Integer> { }
    public static class LongValue extends ConfigValue<Long> { }
    public static class DoubleValue extends ConfigValue<Double> { }
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> { }
}
