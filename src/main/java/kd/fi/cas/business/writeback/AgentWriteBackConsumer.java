package kd.fi.cas.business.writeback;

/**
 * The receiver of agent pay bill (cas_agentpaybill) write-backs to their source bills.
 */
public class AgentWriteBackConsumer {
}
