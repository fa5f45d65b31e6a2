// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: the common base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number value();

    public int asInt() {
        return value().intValue();
    }

    public long asLong() {
        return value().longValue();
    }

    public float asFloat() {
        return value().floatValue();
    }

    public double asDouble() {
        return value().doubleValue();
    }

    public byte asByte() {
        return value().byteValue();
    }

    @Override
    public boolean equals(Object other) {
        // NaN equals NaN and -0.0 differs from 0.0, unlike Minecraft's == compare.
        return other != null && other.getClass() == getClass() && value().equals(((NumericTag) other).value());
    }

    @Override
    public int hashCode() {
        return value().hashCode();
    }
}
