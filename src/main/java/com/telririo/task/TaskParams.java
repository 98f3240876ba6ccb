package com.telririo.task;

/**
 * Parameters handed to a GenericTask; the tasks of this app take none.
 */
public class TaskParams {
}
