package z9.drivers.allegionrsi.sim

/**
 * Handle on the running simulation, given to [RsiSimPlan.onBeginSimulation] by the simulation
 * host. The host provides the implementation.
 */
interface RsiSimControl
