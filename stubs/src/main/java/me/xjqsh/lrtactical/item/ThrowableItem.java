// Stand-in for LRTactical's throwable item: held right-click readies it, and letting go throws a known
// throwable (its ThrowableId, a C4 too) as a ThrownThrowable; an unknown id is only held and let go.
package me.xjqsh.lrtactical.item;

import me.xjqsh.lrtactical.LrTactical;
import me.xjqsh.lrtactical.api.LrTacticalAPI;
import me.xjqsh.lrtactical.entity.ThrownThrowable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ThrowableItem extends Item {
    private static final int USE_DURATION = 72000;

    public ThrowableItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return USE_DURATION;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        LrTacticalAPI.ThrowableIndex index = LrTacticalAPI.getThrowableIndex(stack).orElse(null);
        if (index == null) return;
        ItemStack one = stack.m_41777_();
        one.m_41764_(1);
        ThrownThrowable thrown = new ThrownThrowable(LrTactical.THROWN_THROWABLE, level);
        thrown.setup(one, index);
        thrown.m_5602_(entity);
        Vec3 eye = entity.m_146892_();
        thrown.m_6021_(eye.f_82479_, eye.f_82480_ - 0.1D, eye.f_82481_);
        Vec3 look = entity.m_20154_();
        thrown.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.0F, 1.0F);
        if (level.m_7967_(thrown)) stack.m_41774_(1);
    }
}
