/*
 * Lets code outside a task push progress values into it.
 */
package com.dormerio.edifierdances.ui.login.asynctask;

public interface IPublishProgress <PROGRESS> {
    void progress(PROGRESS ...progresses);
}
