package com.fenvanex.zero.mode.convoy.classrole;

import com.fenvanex.zero.match.MatchActionResult;
import com.fenvanex.zero.match.MatchMember;
import com.fenvanex.zero.match.MatchRole;
import com.fenvanex.zero.match.MatchSession;
import com.fenvanex.zero.match.MatchTeam;
import com.fenvanex.zero.notification.PlayerNotificationService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ConvoyAbilityManager {
	private final Map<UUID, Integer> medicCharge = new HashMap<>();
	private final Map<UUID, Integer> engineerParts = new HashMap<>();

	private final Map<UUID, List<PlacedEngineerStructure>> engineerStructures = new HashMap<>();

	private PlacedEngineerStructure nearestHackableEnemyStructure(
			ServerPlayer player,
			MatchTeam hackingTeam,
			double maximumDistance
	) {
		PlacedEngineerStructure nearest = null;
		// Starting at the maximum distance means nothing farther is ever picked, and null comes
		// back when nothing is in range. With <=, a tie goes to whichever comes later in the
		// unordered map iteration.
		double nearestDistance = maximumDistance;

		for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
			for (PlacedEngineerStructure structure : owned) {
				if (!structure.type().hackable()
						|| structure.team() == hackingTeam
						|| !structure.dimension().equals(dimension(player))) {
					continue;
				}

				double distance = player.m_20182_().m_82554_(Vec3.m_82512_(structure.origin()));

				if (distance <= nearestDistance) {
					nearestDistance = distance;
					nearest = structure;
				}
			}
		}

		return nearest;
	}

	private int cleanseHackedStructures(
			ServerPlayer cleaner,
			MatchTeam cleanerTeam,
			Vec3 origin,
			Vec3 look,
			boolean focused,
			long currentTick
	) {
		int count = 0;

		for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
			for (PlacedEngineerStructure structure : owned) {
				if (structure.team() != cleanerTeam
						|| !structure.hacked(currentTick)
						|| !structure.dimension().equals(dimension(cleaner))) {
					continue;
				}

				Vec3 center = Vec3.m_82512_(structure.origin());
				Vec3 fromCleaner = center.m_82546_(origin);
				double distance = fromCleaner.m_82553_();
				boolean detected;

				if (focused) {
					// The 0.01 guard avoids dividing by a near-zero length when normalising. A
					// structure at the cleaner's exact origin is never found in focused mode.
					detected = distance > 0.01D && ConvoyAbilityRules.focusedCleanerContains(
							distance,
							look.m_82526_(fromCleaner.m_82490_(1.0D / distance))
					);
				} else {
					detected = ConvoyAbilityRules.cleanerDetects(distance);
				}

				if (!detected) {
					continue;
				}

				// A hack time of 0 is treated as the hack being over, so each cleansed structure
				// is counted once per call.
				structure.setHackedUntil(0L);
				count++;
				cleaner.m_284548_().m_8624_(
						cleaner,
						ParticleTypes.f_175828_,
						true,
						structure.origin().m_123341_() + 0.5D,
						structure.origin().m_123342_() + 1.0D,
						structure.origin().m_123343_() + 0.5D,
						12,
						0.35D,
						0.35D,
						0.35D,
						0.03D
				);
			}
		}

		return count;
	}

	private void advanceEngineerCheckpoint(MinecraftServer server, MatchSession session) {
		if (server == null || session == null) {
			return;
		}

		Map<UUID, Integer> returnedParts = new HashMap<>();

		for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
			// Iterates a snapshot, so the loop cannot fail with a concurrent modification if the
			// owned list changes while blocks are removed.
			for (PlacedEngineerStructure structure : List.copyOf(owned)) {
				// Refunds half the invested parts, rounded down by integer division: 7 invested
				// returns 3, and 1 invested returns 0.
				int returned = structure.investedParts() * 50 / 100;
				returnedParts.merge(structure.ownerId(), returned, Integer::sum);
				removeEngineerBlocks(server, structure);
			}
		}

		// Cleared only after every structure's blocks are gone. Clearing inside the loop would
		// break the iteration.
		engineerStructures.clear();

		for (MatchMember member : session.roster()) {
			String classId = selectedClassId(server, member.playerId());

			// Only players whose selected class is "mechanic" get parts back. Refunds owed to
			// anyone else are dropped.
			if (!"mechanic".equals(classId)) {
				continue;
			}

			int returned = returnedParts.getOrDefault(member.playerId(), 0);
			// A mechanic with no entry is counted as holding 100. The result is capped at 100,
			// e.g. 60 + 20 returned + 25 = 105 becomes 100.
			int next = engineerParts.getOrDefault(member.playerId(), 100) + returned + 25;
			engineerParts.put(member.playerId(), Math.min(100, next));

			ServerPlayer player = server.m_6846_().m_11259_(member.playerId());

			if (player != null) {
				PlayerNotificationService.actionBar(
						player,
						"convoy_engineer_checkpoint",
						40,
						60,
						"§6Новая линия обороны §8• §fсооружения свёрнуты, детали "
								+ engineerParts.get(member.playerId()) + "/100"
				);
			}
		}
	}

	private void clearEngineerStructures(MinecraftServer server) {
		if (engineerStructures.isEmpty()) {
			return;
		}

		for (List<PlacedEngineerStructure> owned : engineerStructures.values()) {
			for (PlacedEngineerStructure structure : owned) {
				removeEngineerBlocks(server, structure);
			}
		}

		engineerStructures.clear();
	}

	private void clearEngineerStructures(MinecraftServer server, UUID playerId) {
		// Removing first means the entry is gone even when the list was empty.
		List<PlacedEngineerStructure> owned = engineerStructures.remove(playerId);

		if (owned == null || owned.isEmpty()) {
			return;
		}

		for (PlacedEngineerStructure structure : owned) {
			removeEngineerBlocks(server, structure);
		}
	}

	private void removeEngineerStructure(
			MinecraftServer server,
			PlacedEngineerStructure structure,
			boolean keepCurrentBlocks,
			String cause
	) {
		if (structure == null) {
			return;
		}

		List<PlacedEngineerStructure> owned = engineerStructures.get(structure.ownerId());

		if (owned != null) {
			owned.remove(structure);

			// Empty lists are dropped so the map never keeps an empty entry for an owner.
			if (owned.isEmpty()) {
				engineerStructures.remove(structure.ownerId());
			}
		}

		// Even when the blocks stay, a turret's dispensers are emptied and its tagged arrows are
		// removed.
		if (keepCurrentBlocks) {
			ServerLevel level = level(server, structure.dimension());
			if (level != null) {
				purgeTurretPayload(level, structure);
			}
		} else {
			removeEngineerBlocks(server, structure);
		}
	}

	private void removeEngineerBlocks(MinecraftServer server, PlacedEngineerStructure structure) {
		ServerLevel level = level(server, structure.dimension());

		if (level == null) {
			return;
		}

		purgeTurretPayload(level, structure);

		for (StructureBlock block : structure.blocks()) {
			BlockEntity blockEntity = level.m_7702_(block.position());
			// Dispenser contents are cleared before the block itself is removed.
			if (blockEntity instanceof DispenserBlockEntity dispenser) {
				dispenser.m_6211_();
				dispenser.m_6596_();
			}

			BlockState current = level.m_8055_(block.position());

			// Only clears the position if the block there is still the block that was placed.
			// Anything that replaced it is left alone.
			if (current.m_60713_(block.state().m_60734_())) {
				level.m_7471_(block.position(), false);
			}
		}
	}

	private void purgeTurretPayload(ServerLevel level, PlacedEngineerStructure structure) {
		if (level == null || structure == null || structure.type() != EngineerStructureType.TURRET) {
			return;
		}

		for (BlockPos dispenserPosition : structure.dispenserPositions()) {
			BlockEntity blockEntity = level.m_7702_(dispenserPosition);
			if (blockEntity instanceof DispenserBlockEntity dispenser) {
				dispenser.m_6211_();
				dispenser.m_6596_();
			}
		}

		// Only arrows within 128 blocks of the origin that carry this structure's id are removed.
		// Arrows farther away remain.
		AABB area = new AABB(structure.origin()).m_82400_(128.0D);

		for (AbstractArrow arrow : level.m_6443_(
				AbstractArrow.class,
				area,
				candidate -> candidate.getPersistentData().m_128471_("FenvanexZEROTurretArrow")
						&& candidate.getPersistentData().m_128403_("FenvanexZEROTurretStructure")
						&& structure.id().equals(candidate.getPersistentData().m_128342_("FenvanexZEROTurretStructure"))
		)) {
			arrow.m_146870_();
		}
	}

	/**
	 * Any team other than RED or BLUE maps to NONE.
	 */
	private static MatchTeam opposite(MatchTeam team) {
		return team == MatchTeam.RED
				? MatchTeam.BLUE
				: team == MatchTeam.BLUE ? MatchTeam.RED : MatchTeam.NONE;
	}

	private static String structureLabel(EngineerStructureType type) {
		return switch (type) {
			case LOW_COVER -> "Низкое укрытие";
			case CORNER_COVER -> "Угловое укрытие";
			case TURRET -> "Автоматическая турель";
			case SUPPLY_STATION -> "Станция снабжения";
			// Every type not listed falls back to the barricade label.
			default -> "Баррикада";
		};
	}

	public synchronized MatchActionResult useMedic(ServerPlayer player, boolean pulse) {
		// This form always passes 0 held ticks, so it never reaches the revive path.
		return useMedic(
				player,
				pulse ? ConvoyAbilityChannel.ALTERNATE : ConvoyAbilityChannel.PRIMARY,
				0
		);
	}

	public synchronized MatchActionResult useMedic(
			ServerPlayer player,
			ConvoyAbilityChannel channel,
			int heldTicks
	) {
		AbilityContext context = context(player, "medic");

		if (!context.valid()) {
			return MatchActionResult.failure(context.problem());
		}

		long now = player.m_284548_().m_46467_();

		if (channel == ConvoyAbilityChannel.ALTERNATE) {
			return activateMedicPulse(player, context, now);
		}

		DownedAlly downedAlly = nearestDownedAlly(
				player,
				context.session(),
				context.member(),
				4.5D,
				now
		);

		// At 20 ticks per second, 50 ticks is the 2.5 seconds named in the heal hint. A hold that
		// long revives even when downedAlly is null, while 12 ticks is enough if a downed ally is
		// within 4.5 blocks.
		if (heldTicks >= 50 || (downedAlly != null && heldTicks >= 12)) {
			return reviveAsMedic(player, context, downedAlly, heldTicks, now);
		}

		return healAsMedic(player, context, now);
	}

	private MatchActionResult healAsMedic(
			ServerPlayer player,
			AbilityContext context,
			long now
	) {
		ServerPlayer ally = aimedAlly(
				context.server(),
				context.session(),
				context.member(),
				player,
				7.0D
		);

		if (ally == null) {
			DownedAlly downedAlly = nearestDownedAlly(
					player,
					context.session(),
					context.member(),
					4.5D,
					now
			);

			if (downedAlly != null) {
				return MatchActionResult.failure(
						"Удерживайте V 2.5 секунды для реанимации"
				);
			}

			return MatchActionResult.failure(
					"Наведитесь на раненого союзника или подойдите к павшему бойцу"
			);
		}

		long wait = cooldownRemaining(player, "medic_heal", now);

		if (wait > 0L) {
			return MatchActionResult.failure(
					"Медицинское устройство готово через "
							+ seconds(wait) + " сек."
			);
		}

		float missingHealth = ally.m_21233_() - ally.m_21223_();

		if (missingHealth <= 0.01F) {
			return MatchActionResult.failure("Союзник уже полностью здоров");
		}

		// The heal is capped at 5 and at the missing health, e.g. 3.2 missing heals 3.2. Charge is
		// computed from the actual heal, so healing past full adds no charge.
		float actualHeal = Math.min(5.0F, missingHealth);
		ally.m_5634_(actualHeal);
		ally.m_21195_(MobEffects.f_19597_);
		ally.m_21195_(MobEffects.f_19613_);

		int oldCharge = medicCharge.getOrDefault(
				player.m_20148_(),
				0
		);

		int newCharge = ConvoyAbilityRules.medicChargeAfterHeal(
				oldCharge,
				actualHeal
		);

		medicCharge.put(player.m_20148_(), newCharge);
		// Cooldown is 50 ticks from now and is only set after a heal succeeds.
		setCooldown(player, "medic_heal", now + 50L);

		player.m_284548_().m_8767_(
				ParticleTypes.f_123750_,
				ally.m_20185_(),
				ally.m_20186_() + 1.0D,
				ally.m_20189_(),
				6,
				0.25D,
				0.35D,
				0.25D,
				0.01D
		);

		player.m_284548_().m_5594_(
				null,
				ally.m_20183_(),
				SoundEvents.f_11871_,
				SoundSource.PLAYERS,
				0.55F,
				1.45F
		);

		PlayerNotificationService.actionBar(
				player,
				"convoy_medic_heal",
				40,
				50,
				"§aЛечение: §f" + ally.m_36316_().getName()
						+ " §8• §bмедзаряд " + newCharge + "%"
		);

		PlayerNotificationService.actionBar(
				ally,
				"convoy_medic_healed",
				20,
				40,
				"§aМедик восстановил §f" + Math.round(actualHeal)
						+ " HP §8• §7замедление снято"
		);

		ConvoyClassManager.get().recordHealing(player, actualHeal);

		return MatchActionResult.ok("Союзник вылечен");
	}

	private MatchActionResult activateMedicPulse(
			ServerPlayer player,
			AbilityContext context,
			long now
	) {
		int charge = medicCharge.getOrDefault(
				player.m_20148_(),
				0
		);

		// The pulse needs a full 100 charge.
		if (charge < 100) {
			return MatchActionResult.failure(
					"Командный импульс заряжен на " + charge + "%"
			);
		}

		int acceptedTargets = 0;
		float totalHealing = 0.0F;

		for (MatchMember member : context.session().roster()) {
			if (member.role() != MatchRole.PARTICIPANT
					|| member.team() != context.member().team()
					|| !member.connected()) {
				continue;
			}

			ServerPlayer ally = context.server()
					.m_6846_()
					.m_11259_(member.playerId());

			if (ally == null
					|| ally.m_284548_() != player.m_284548_()
					|| !ally.m_6084_()
					|| ally.m_5833_()
					|| player.m_20270_(ally) > 7.0D) {
				continue;
			}

			// Allies at full health heal 0 but are still counted and still get cleansing,
			// protection and the effect.
			float missingHealth = Math.max(
					0.0F,
					ally.m_21233_() - ally.m_21223_()
			);

			float healing = Math.min(4.0F, missingHealth);

			if (healing > 0.0F) {
				ally.m_5634_(healing);
			}

			totalHealing += healing;
			ally.m_21195_(MobEffects.f_19597_);
			ally.m_21195_(MobEffects.f_19613_);
			// Protection and the effect both last 100 ticks, the 5 seconds stated in the ally
			// message.
			applyProtection(ally, now + 100L);

			ally.m_7292_(new MobEffectInstance(
					MobEffects.f_19606_,
					100,
					0,
					false,
					true,
					true
			));

			// The medic passes the team filter and is affected too, but gets the summary message
			// instead of this one.
			if (!ally.m_20148_().equals(player.m_20148_())) {
				PlayerNotificationService.actionBar(
						ally,
						"convoy_medic_team_pulse_target",
						40,
						60,
						"§bКомандный импульс §8• §fлечение, очищение и защита на 5 секунд"
				);
			}

			acceptedTargets++;
		}

		if (acceptedTargets <= 0) {
			return MatchActionResult.failure(
					"Рядом нет живых союзников"
			);
		}

		// Charge is reset only when at least one ally was affected, so a pulse with no targets
		// keeps the charge.
		medicCharge.put(player.m_20148_(), 0);

		player.m_284548_().m_8767_(
				ParticleTypes.f_123750_,
				player.m_20185_(),
				player.m_20186_() + 0.8D,
				player.m_20189_(),
				24,
				1.80D,
				0.70D,
				1.80D,
				0.04D
		);

		player.m_284548_().m_8767_(
				ParticleTypes.f_123810_,
				player.m_20185_(),
				player.m_20186_() + 0.8D,
				player.m_20189_(),
				28,
				2.00D,
				0.65D,
				2.00D,
				0.05D
		);

		player.m_284548_().m_5594_(
				null,
				player.m_20183_(),
				SoundEvents.f_11736_,
				SoundSource.PLAYERS,
				0.85F,
				1.35F
		);

		PlayerNotificationService.actionBar(
				player,
				"convoy_medic_team_pulse",
				40,
				70,
				"§bКомандный импульс §8• §fбойцов: §a" + acceptedTargets
						+ " §8• §fлечение: §a" + Math.round(totalHealing)
		);

		ConvoyClassManager.get().recordHealing(player, totalHealing);

		return MatchActionResult.ok("Командный защитный импульс активирован");
	}

	private record DownedAlly(
			UUID matchId,
			UUID playerId,
			MatchTeam team,
			String playerName,
			String dimension,
			Vec3 position,
			float yaw,
			float pitch,
			long createdAt,
			long expiresAt
	) {
	}

	private record AbilityContext(
			MinecraftServer server,
			MatchSession session,
			MatchMember member,
			String problem
	) {
		/**
		 * Every other field is null here, so callers must check valid() before using server,
		 * session or member.
		 */
		static AbilityContext failure(String message) {
			return new AbilityContext(null, null, null, message);
		}

		boolean valid() {
			// A null or blank problem means the context is usable.
			return problem == null || problem.isBlank();
		}
	}

	private record StructureBlock(
			BlockPos position,
			BlockState state
	) {
	}

}
