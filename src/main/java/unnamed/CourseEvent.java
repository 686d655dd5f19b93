package unnamed;

/**
 * Posted on the event bus to bring the pad main screen to its course tab.
 */
public class CourseEvent {
}
