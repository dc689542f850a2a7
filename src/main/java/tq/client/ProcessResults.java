/*
 * Runs one ClientPanel callback on whichever thread executes it, chosen by a processing ID fixed
 * at construction and carrying the product, course, lesson or part that callback needs.
 */
package tq.client;

import tq.utils.CourseUnit;
import tq.utils.LessonItem;
import tq.utils.LessonPartItem;
import tq.utils.ProductUnit;
import tq.utils.TQDebug;

public class ProcessResults implements Runnable  {
	/**
	 * The two private IDs are set only by the typed constructors; PROCESS_START_LESSON and
	 * PROCESS_RUN_LESSON are passed to the generic constructor by callers.
	 */
	private static final int PROCESS_PRODUCT_COURSE = 0;
	private static final int PROCESS_LESSON_REVISE = 1;
	public static final int PROCESS_START_LESSON = 2;
	public static final int PROCESS_RUN_LESSON = 3;
	
	private int iProcessingID = -1;
	
	private ClientPanel clPanel;
	
	/* Parms for PROCESS_PRODUCT_COURSE */
	protected ProductUnit currentProduct;
	protected CourseUnit currentCourse;
	
	/* Parms for PROCESS_LESSON_REVISE */
	private LessonItem liCurrentLesson;
	private LessonPartItem lpiCurrentPart;
	
	/**
	 * Any ID may be given here; one outside 0 to 3 is only logged when run.
	 */
	public ProcessResults(ClientPanel clPanel, int iProcessingID) {
		this.clPanel = clPanel;
		this.iProcessingID = iProcessingID;
	}
	
	public ProcessResults(ClientPanel clPanel, ProductUnit pCurrentProduct, CourseUnit cCurrentCourse) {
		this.iProcessingID = PROCESS_PRODUCT_COURSE;
		this.clPanel = clPanel;
		this.currentProduct = pCurrentProduct;
		this.currentCourse = cCurrentCourse;
	}
	
	public ProcessResults(ClientPanel clPanel, LessonItem liCurrentLesson, LessonPartItem lpiCurrentPart) {
		this.iProcessingID = PROCESS_LESSON_REVISE;
		this.clPanel = clPanel;
		this.liCurrentLesson = liCurrentLesson;
		this.lpiCurrentPart = lpiCurrentPart;
	}
	
	public void run() {
		try {
			// Waits 100 ms before the callback; an interrupt ends the wait early and the callback
			// still runs.
			Thread.sleep(100);
		} catch (InterruptedException ie) {}
		
		switch (iProcessingID) {
			case PROCESS_PRODUCT_COURSE:
				clPanel.ProductCourseCallback(currentProduct, currentCourse);
				break;
			case PROCESS_LESSON_REVISE:
				clPanel.LessonReviseCallback(liCurrentLesson, lpiCurrentPart);
				break;
			case PROCESS_START_LESSON:
				clPanel.StartLessonCallback();
				break;
			case PROCESS_RUN_LESSON:
				clPanel.StartRunCallback();
				break;
			default:
				TQDebug.TQLogger.severe("Unexpected Process ID " + iProcessingID);
				break;
		}
		
	}

}
