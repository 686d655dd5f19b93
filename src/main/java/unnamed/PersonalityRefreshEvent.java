package unnamed;

/**
 * Posted when the global configuration has refreshed AppStartupManager.personalityGroups.
 */
public class PersonalityRefreshEvent {
}
