package net.fabricmc.loader.impl;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.util.IConsumer;

/**
 * Stand-in for the loader's Mixin platform agent: says the game is a client, and keeps the
 * environment's phase switch so the launcher can move it to the DEFAULT phase.
 */
public final class ClientSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    private static IConsumer<MixinEnvironment.Phase> phaseSwitch;

    static void enterDefaultPhase() {
        phaseSwitch.accept(MixinEnvironment.Phase.DEFAULT);
    }

    @Override
    public void init() {
    }

    @Override
    public String getSideName() {
        return MixinEnvironment.Side.CLIENT.name();
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        phaseSwitch = phaseConsumer;
    }
}
