package mellevex.tables;

/** A result that holds at most a limited number of rows. */
public interface Limited {
	boolean isComplete();

	int getLimit();

	boolean isPostLimit();
}
