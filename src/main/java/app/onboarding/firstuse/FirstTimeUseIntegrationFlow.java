/*
 * Holds the data for one onboarding wizard: a guide URL, a display name, a numeric integration id
 * and the ordered list of pages the wizard stage shows by index. Pages are added with addFlowStep
 * in display order.
 */
package app.onboarding.firstuse;

import java.util.ArrayList;

public class FirstTimeUseIntegrationFlow {

	private String guideUrl = "";
	private String integrationName = "";
	/**
	 * Stays -1 until set, which matches none of the ids the stage checks, so no
	 * integration-specific page handling runs.
	 */
	private int integrationId = -1;
	private ArrayList<FirstTimeUseIntegrationFlowStep> steps = new ArrayList<FirstTimeUseIntegrationFlowStep>();

	public FirstTimeUseIntegrationFlow() {
		
	}
	
	public String getGuideUrl() {
		return guideUrl;
	}

	public void setGuideUrl(String guideUrl) {
		this.guideUrl = guideUrl;
	}
	
	public void setIntegrationName(String name) {
		this.integrationName = name;
	}
	
	public String getIntegrationName() {
		return integrationName;
	}
	
	public ArrayList<FirstTimeUseIntegrationFlowStep> getSteps() {
		return steps;
	}

	public void setSteps(ArrayList<FirstTimeUseIntegrationFlowStep> steps) {
		this.steps = steps;
	}
	public void addFlowStep(FirstTimeUseIntegrationFlowStep step) {
		this.steps.add(step);
	}

	public void setIntegrationId(int integration) {
		this.integrationId = integration;
	}
	
	public int getIntegrationId() {
		return integrationId;
	}
}
