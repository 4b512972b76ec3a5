/*
 * Fixed texts with no placeholders, covering entity execution results, registration, a success
 * status, execution subscription changes and bad requests.
 */
package com.draralio.agent.constants;

/**
 * Message texts for agent responses.
 */
public class MessageConstants {
  public static final String ENTITY_EXECUTION_SUCCESSFULL = "Environment Entity executed successfully";
  public static final String ENTITY_EXECUTION_FAILURE = "Environment Entity execution failed";
  public static final String LOG_IN_SUCCESS = "Agent registered successfully";
  public static final String STATUS_SUCCESS = "Success";
  /**
   * The text is split over two lines only by concatenation, and the joined message reads as one
   * sentence with a single space between "to" and "list".
   */
  public static final String INVALID_CREDENTIALS = "register agent with valid credentials to "
    + "list executions for this agent";
  public static final String EMPTY_EXECUTIONS_LIST = "there are no execution created for this "
    + "agent.";
  public static final String EXECUTIONS_UNSUBSCRIBE = "Execution(s) unsubscribed successfully";
  public static final String EXECUTIONS_SUBSCRIBE = "Execution(s) subscribed successfully";
  public static final String BAD_REQUEST = "Bad Request";
}
