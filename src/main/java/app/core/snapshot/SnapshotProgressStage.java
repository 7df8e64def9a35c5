/*
 * Shows a small undecorated window with a progress bar while it builds one tall snapshot image of
 * an editor window, then hands the result to a listener. The constructor builds the window and
 * schedules one of four pipelines, chosen by the parent stage's class and the requested type. Each
 * pipeline runs step by step on its calling thread. Every scene-graph snapshot is wrapped in a
 * Task, posted with Platform.runLater and awaited with get(), and the pieces are stacked in a
 * SnapShotBuilder. Progress is redrawn through increment(), which reads the shared counter and
 * message fields, and the window closes itself after reporting success or failure.
 */
package app.core.snapshot;

import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.core.api.actions.ActionListManager;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;
import app.core.objects.TouchObject;
import app.core.utilities.SnapShotBuilder;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A Stage in its own right, so the progress display is a separate window; only sourceStage is kept
 * as a link to the editor being captured.
 */
public class SnapshotProgressStage extends Stage {

	/**
	 * Scene size in pixels; getMainView derives the bar and label widths from width, so changing
	 * it resizes those controls together.
	 */
	private double width = 500;
	private double height = 130;
	/**
	 * Assigned in getMainView and changed only by the runnables that increment() posts to the FX
	 * thread.
	 */
	private Label status;
	private VBox controlContainer;
	/**
	 * Editor window whose contents are captured. Each pipeline casts it to the stage class it
	 * expects, so a mismatch throws ClassCastException, which the constructor's catch reports as
	 * onFailed with 999.
	 */
	private Stage sourceStage = null;
	/**
	 * May be null; every callback site checks for null before calling it.
	 */
	private ProgressListener listener = null;
	private ProgressBar bar = null;
	/**
	 * Incremented on the pipeline thread and read later by runnables on the FX thread, so the
	 * label shows whatever count is current when the runnable runs.
	 */
	private int currentProgress = 0;
	/**
	 * Text shown after the counter. Pipelines sometimes set it after calling increment(), and the
	 * label shows the value msg holds when the queued runnable runs.
	 */
	private String msg = "";
	/**
	 * Denominators for the progress bar, one per pipeline; each should equal the number of
	 * increment() calls on its path for the bar to finish at 1.0.
	 */
	private static final int STEP_COUNT_BUTTON = 11;
	private static final int STEP_COUNT_SLIDER = 6;
	private static final int STEP_COUNT_EVENT = 8;
	private static final int STEP_COUNT_FLOW = 8;
	private static final int STEP_COUNT_DIAL = 7;
	/**
	 * Defaults to the button count; the flow, dial and slider pipelines overwrite it before their
	 * first increment().
	 */
	private int stepCount = STEP_COUNT_BUTTON;
	private SnapshotForType snapshotType = SnapshotForType.SNAPSHOT_FOR_BUTTON;
	
	/**
	 * Selects the pipeline only when the parent is not a FlowEditorStage. In that case EVENT, FLOW
	 * and BUTTON all fall through to the button pipeline.
	 */
	public static enum SnapshotForType
	{
		SNAPSHOT_FOR_BUTTON,
		SNAPSHOT_FOR_SLIDER,
		SNAPSHOT_FOR_EVENT,
		SNAPSHOT_FOR_FLOW,
		SNAPSHOT_FOR_DIAL,
	}
	
	/**
	 * Callbacks are invoked on the pipeline thread, not through Platform.runLater, so UI work
	 * inside them needs its own hop to the FX thread. onFailed receives 999 when an exception
	 * escapes a pipeline and 998 when the builder returns no image.
	 */
	public interface ProgressListener
	{
		public void onDone(SnapshotProgressStage stage, WritableImage result);
		public void onFailed(SnapshotProgressStage stage, int errorCode);
	}
	
	/**
	 * The window is built before the delayed start so that bar and status exist when the first
	 * increment() posts its update. This constructor does not call show(); displaying the window
	 * is left to the caller.
	 */
	public SnapshotProgressStage(Stage parentStage, ProgressListener listener, SnapshotForType snapshotForType) {
		super();
		this.sourceStage = parentStage;
		this.snapshotType = snapshotForType;
		this.listener = listener;
		createStage();
		// Work starts after 500 ms. A FlowEditorStage parent always takes the flow/event pipeline,
		// whatever snapshotForType says.
		Tools.runDelayed(500, ()->{
			try
			{
				if(parentStage instanceof FlowEditorStage)
				{
					startProcessFlowsAndEvents();
				}
				else
				{
					if(snapshotForType == SnapshotForType.SNAPSHOT_FOR_SLIDER)
						startProcessSnapshotSlider();
					else if(snapshotForType == SnapshotForType.SNAPSHOT_FOR_DIAL)
						startProcessSnapshotDial();
					else
						startProcessButton();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				if(listener!=null)
					listener.onFailed(this,999);
				Platform.runLater(()->close());
			}
		});
	}

	/**
	 * Advances the shared counter on the caller's thread and posts the redraw to the FX thread.
	 * Example: with stepCount 11 and currentProgress now 3, the bar is set to 3/11 ≈ 0.27 and the
	 * label reads "(3/11) " followed by msg.
	 */
	private void increment()
	{
		currentProgress++;
		Platform.runLater(()->{
			bar.setProgress((double) currentProgress / (double) stepCount);
			status.setText("("+currentProgress +"/"+ stepCount+") "+ msg);
		});
	}
	
	/**
	 * Pipeline for FlowEditorStage parents. A FOR_FLOWS variant has only an On Trigger list. Any
	 * other variant also has an event box, cooldown settings and an On Cooldown list, and every
	 * branch below tests the variant the same way. Its get() calls block until each Task has run
	 * on the FX thread, so this must not run on the FX thread itself, or the first get() would
	 * never return.
	 */
	private void startProcessFlowsAndEvents() throws InterruptedException, ExecutionException
	{
		WritableImage result = null;
		
		FlowEditorStage stage = (FlowEditorStage) sourceStage;
		ActionListVariant variant = stage.getVariant();
		this.stepCount =  (variant==ActionListVariant.FOR_FLOWS) ? STEP_COUNT_FLOW:STEP_COUNT_EVENT;
		
		msg = "Gathering information...";
		increment();
		
		SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#313131"));

        // Header and closing banners that frame the descriptor block; both are read from classpath
        // resources.
        Image snapshotBanner = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
        Image snapshotBannerClose = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
		
		

        increment();
        msg = "Creating partials - preview...";
        SnapshotParameters sp2 = new SnapshotParameters(); 
        sp2.setFill(javafx.scene.paint.Color.web("#4b4b4b"));

        
		msg = "Creating partials - On Trigger...";
        // Renders the whole On Trigger list on the FX thread, because scene-graph nodes may only
        // be snapshotted there. get() rethrows any failure as ExecutionException.
        Task<WritableImage> taskCreateOnTrigger = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
        			return stage.getOnTriggerListview().createSnapshot(true);
            }
        };
        Platform.runLater(taskCreateOnTrigger);
        WritableImage imageOnTrigger = taskCreateOnTrigger.get();
        increment();
        
        // Stays null for FOR_FLOWS. The On Cooldown section below uses the same variant test, so a
        // null image never reaches the builder.
        WritableImage imageOnCooldown = null;
        if(variant!=ActionListVariant.FOR_FLOWS)
        {
            Task<WritableImage> taskCreateOnCooldown = new Task<WritableImage>() {

                @Override
                protected WritableImage call() throws Exception {
        			return stage.getOnCooldownListview().createSnapshot(true);
                }
            };
            Platform.runLater(taskCreateOnCooldown);
        	imageOnCooldown = taskCreateOnCooldown.get();
        }
        increment();
        
        // Sections are appended in call order, so the order of the add calls below is the
        // top-to-bottom order of the final image.
        SnapShotBuilder builder = new SnapShotBuilder();
        
        

        // Add banner
        builder.addHeader(snapshotBanner);
        
        builder.addDescriptor("Name:",stage.getCurrentName());
        
        if(variant!=ActionListVariant.FOR_FLOWS)
        {
        	builder.addDescriptor("Event:",stage.getEventName());
        	builder.addDescriptor("Cooldown time:",stage.getCooldownTimeString());
        	builder.addDescriptor("Queue Lane:" ,stage.getQueueLane());
        }
 
        // The closing banner ends the block opened by addHeader and the descriptors.
        builder.addImage(snapshotBannerClose,false);
        
        
        // Get EventBox image if needed
        if(variant!=ActionListVariant.FOR_FLOWS)
        {
            // A scale of 4 makes the image four times the node size in each direction; for
            // example, a 200 × 50 event box gives an 800 × 200 image. The fill colours any
            // transparent area.
            Task<WritableImage> taskCreateEventBox = new Task<WritableImage>() {

                @Override
                protected WritableImage call() throws Exception {
                	SnapshotParameters sp2 = new SnapshotParameters();
                    sp2.setFill(javafx.scene.paint.Color.web("#2a2a2a"));
                    sp2.setTransform(Transform.scale(4.0, 4.0));
                	
                    return stage.getEventBox().snapshot(sp2, null);
                }
            };
            Platform.runLater(taskCreateEventBox);
            WritableImage eventImage = taskCreateEventBox.get();
        	
        	// Event
        	builder.addTitle("Event setup");
         	builder.addImage(eventImage);
         	builder.addSpace(35);
        }
      
        // A title and image are added only for a non-empty list, although the list snapshots were
        // taken either way.
        if(stage.getOnTriggerListview().getActions().size()>0)
        {
        	builder.addTitle("On Trigger");
        	builder.addImage(imageOnTrigger, 10, 0);
        }
    
        if(variant!=ActionListVariant.FOR_FLOWS && stage.getOnCooldownListview().getActions().size()>0)
        {
        	builder.addTitle("On Cooldown");
         	builder.addImage(imageOnCooldown, 10, 0);
        }
        
        // Add flows
        
        ArrayList<FlowTemplate> flows = new ArrayList<>();
        // Gathers every flow started from On Trigger, then passes the same list to getAllSubFlows
        // for that flow's sub-flows. A flow id with no template in TemplateManager is skipped
        // rather than failing the snapshot.
        for (BaseAction action : stage.getOnTriggerListview().getActions()) {
        	if(action instanceof ExecuteFlowTemplateAction)
        	{
        		FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction)action).getFlowId());
        		if(newFlow == null)
        			continue;
        		flows.add(newFlow);
        		newFlow.getAllSubFlows(flows);
        	}
		}
        increment();
        
        if(variant!=ActionListVariant.FOR_FLOWS) {
	        // Cooldown flows are appended after the trigger flows, so trigger flows are drawn
	        // first.
	        for (BaseAction action : stage.getOnCooldownListview().getActions()) {
	        	if(action instanceof ExecuteFlowTemplateAction)
	        	{
	        		FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction)action).getFlowId());
	        		if(newFlow == null)
	        			continue;
	        		flows.add(newFlow);
	        		newFlow.getAllSubFlows(flows);
	        	}
			}
        }
        
        msg = "Creating Snapshot - Adding Flows...";
        increment();

        if(flows.size()>0)
        	builder.addTitle("Flows");
        
        // Ids already drawn are skipped, so a flow reached from several places appears once, at
        // its first position; for example, a list A, B, A renders A and then B.
        ArrayList<Integer> flowsRendered = new ArrayList<>();
        for (FlowTemplate flow : flows) {
        	if(flowsRendered.contains(flow.getId()))
        		continue;
        	
        	flowsRendered.add(flow.getId());
        	
        	builder.addSubTitle(flow.getName());
        	// Computed once per flow and shared by all of its item snapshots, so each item is
        	// drawn with the nesting information of the whole flow.
        	ArrayList<ActionListItemInfo> levels = app.core.api.actions.ActionListManager.calculateActionsInformation(flow.getFlow(), -1);
        	for (int i = 0; i < flow.getFlow().size(); i++) {
        		// Copied into an effectively final local because the anonymous Task captures it;
        		// the loop variable i keeps changing.
        		int index = i;
        		Task<WritableImage> taskFlowItem = new Task<WritableImage>() {

                    @Override
                    protected WritableImage call() throws Exception {
                		// Neighbours let createSnapshot draw each item in context. In a 3-item
                		// flow, index 0 sees (null, item 1) and index 2 sees (item 1, null).
                		BaseAction previousAction = null;
                		BaseAction nextAction = null;
                		BaseAction currentAction = flow.getFlow().get(index);
                		if(index>0)
                			previousAction = flow.getFlow().get(index-1);
                		
                		if(index < flow.getFlow().size()-1)
                			nextAction = flow.getFlow().get(index+1);
            		
            			return stage.getOnTriggerListview().createSnapshot(currentAction, index, previousAction, nextAction, levels);
                    }
                };
        		// One FX round trip per action, each awaited before the next, so the item images
        		// are added in flow order.
        		Platform.runLater(taskFlowItem);
        		WritableImage actions = taskFlowItem.get();
        		builder.addImage(actions,60,0);
        	}
		}
        
        msg = "Creating Snapshot - combining everything...";
        increment();
        
        // The combined image is also produced on the FX thread. A null result is reported as
        // failure 998 rather than thrown.
        Task<WritableImage> taskGetFinalImage = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
            	return builder.getSnapShotImagePixelByPixel();
            }
        };
        Platform.runLater(taskGetFinalImage);
        result = taskGetFinalImage.get();
        
        if(result==null)
        {
        	msg = "Creating Snapshot - Failed!";
        	if(listener!=null)
            	listener.onFailed(this,998);	
        }
        else
        {
        	msg = "Creating Snapshot - Done!";
            if(listener!=null)
            	listener.onDone(this,result);	
        }
        

        // After the last step, the window shows the final message for about 1.5 s and then closes
        // on the FX thread.
        increment();
        Tools.sleep(1500);
        Platform.runLater(()-> close());
	}
	
	/**
	 * Pipeline for TouchButtonStage parents: the preview, the On Pressed and On Event lists,
	 * optional hold actions, then every flow those lists start. It keeps the default button step
	 * count, and its eleven increment() calls bring the bar to exactly 1.0. Like the other
	 * pipelines, it must run off the FX thread because it blocks on get().
	 */
	private void startProcessButton() throws InterruptedException, ExecutionException
	{
		WritableImage result = null;
		
		TouchButtonStage stage = (TouchButtonStage) sourceStage;
		TouchObject currentTemporaryTouchObject = stage.getCurrentTemporaryTouchObject();
		
		msg = "Gathering information...";
		increment();
		
		SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#313131"));

        Image snapshotBanner = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
        Image snapshotBannerClose = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
		
		

        increment();
        msg = "Creating partials - preview...";
        // Add preview image
        SnapshotParameters sp2 = new SnapshotParameters(); 
        sp2.setFill(javafx.scene.paint.Color.web("#4b4b4b"));

        // The preview node is rendered on the FX thread with its own parameters. The result is a
        // plain Image, which is passed to addButtonPreview.
        Task<Image> taskCreatePreview = new Task<Image>() {

            @Override
            protected Image call() throws Exception {
                SnapshotParameters sp2 = new SnapshotParameters(); 
                sp2.setFill(javafx.scene.paint.Color.web("#4b4b4b"));

        		return stage.getPreview().snapshot(sp2, null);
            }
        };
        Platform.runLater(taskCreatePreview);
        
        Image imagePreview = taskCreatePreview.get();
        
        
		increment();
		msg = "Creating partials - On Pressed...";
        // Snapshot of the whole On Pressed list; it is used below only if that list has actions.
        Task<WritableImage> taskCreateOnPress = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
        			return stage.getOnPressedListview().createSnapshot(true);
            }
        };
        Platform.runLater(taskCreateOnPress);
        WritableImage imageOnPress = taskCreateOnPress.get();
        
        
        increment();
        msg = "Creating partials - On Event...";
        Task<WritableImage> taskCreateOnEvent = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
        			return stage.getOnEventListview().createSnapshot(true);
            }
        };
        Platform.runLater(taskCreateOnEvent);
        WritableImage imageOnEvent = taskCreateOnEvent.get();
        
        increment();
        
        SnapShotBuilder builder = new SnapShotBuilder();
        
        

        // Add banner
        builder.addHeader(snapshotBanner);
        
        // Debug info
        try
        {
        	builder.addDebugInfo("Cell size:",currentTemporaryTouchObject.getSpanColumns()+" x "+currentTemporaryTouchObject.getSpanRows());
        	builder.addDebugInfo("ID:",currentTemporaryTouchObject.getId());
        	builder.addDebugInfo("Default state:",currentTemporaryTouchObject.isInitialBooleanState()?"On":"Off");
        }catch (Exception e) {
		}
        
        builder.addButtonPreview(imagePreview,367,78); // Add preview to builder
        
        builder.addImage(snapshotBannerClose,false);
        
        // Each section appears only when its list holds at least one action.
        if(stage.getOnPressedListview().getActions().size()>0)
        {
        	builder.addTitle("On Pressed");
        	builder.addImage(imageOnPress, 20, 20);
        }
        
        if(stage.getOnEventListview().getActions().size()>0)
        {
        	builder.addTitle("On Event");
        	builder.addImage(imageOnEvent, 20, 20);
        }
        
        msg = "Creating partials - On Hold...";
        increment();
        
        // On Hold
        if(currentTemporaryTouchObject.getHoldAction()!=null || currentTemporaryTouchObject.getHoldChangeVisualAction()!=null)
        {
        	builder.addTitle("On Hold");
        	
        	if(currentTemporaryTouchObject.getHoldAction()!=null)
        	{
        		builder.addSubTitle("Action");
        		
        		Task<WritableImage> taskOnHoldAction = new Task<WritableImage>() {

                    @Override
                    protected WritableImage call() throws Exception {
                		Pane actionBody = null;
                		actionBody = currentTemporaryTouchObject.getHoldAction().getHoldLayout();
                		if(actionBody == null)
                			actionBody = currentTemporaryTouchObject.getHoldAction().getActionLayout(10,2,2,10,10);
                			
                			// The hold action is drawn on its own: index -1 and no neighbours or
                			// levels.
                			return stage.getOnPressedListview().createSnapshot(currentTemporaryTouchObject.getHoldAction(),-1,null,null,null);
                    }
                };
        		
        		Platform.runLater(taskOnHoldAction);
        		WritableImage actions = taskOnHoldAction.get();
        		builder.addImage(actions,60,0);
        		builder.addSpace(10);
        	}
        	
        	if(currentTemporaryTouchObject.getHoldChangeVisualAction()!=null)
        	{
            		Task<WritableImage> taskOnHoldVisuals = new Task<WritableImage>() {

                        @Override
                        protected WritableImage call() throws Exception {
                                // The visual-change action is drawn the same way as the hold
                                // action, without list context.
                                return stage.getOnPressedListview().createSnapshot(currentTemporaryTouchObject.getHoldChangeVisualAction(),-1,null,null,null);
                        }
                    };
                    Platform.runLater(taskOnHoldVisuals);
                    WritableImage visuals = taskOnHoldVisuals.get();
                    builder.addSubTitle("Visuals Change");
                
                	builder.addImage(visuals,60,0);
                	builder.addSpace(10);
        	}

        	builder.addSpace(10);
        }
        
        
        increment();
        // Add flows
        
        ArrayList<FlowTemplate> flows = new ArrayList<>();
        // Collects flows started from On Pressed, with their sub-flows appended to the same list;
        // unknown flow ids are skipped.
        for (BaseAction action : stage.getOnPressedListview().getActions()) {
        	if(action instanceof ExecuteFlowTemplateAction)
        	{
        		FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction)action).getFlowId());
        		if(newFlow == null)
        			continue;
        		flows.add(newFlow);
        		newFlow.getAllSubFlows(flows);
        	}
		}
        increment();  

        // On Event flows follow the On Pressed ones in the shared list, so they are drawn after
        // them.
        for (BaseAction action : stage.getOnEventListview().getActions()) {
        	if(action instanceof ExecuteFlowTemplateAction)
        	{
        		FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction)action).getFlowId());
        		if(newFlow == null)
        			continue;
        		flows.add(newFlow);
        		newFlow.getAllSubFlows(flows);
        	}
		}
   
        msg = "Creating Snapshot - Adding Flows...";
        increment();
        
        if(flows.size()>0)
        	builder.addTitle("Flows");
        
        // Same de-duplication by id as in the flow pipeline: each flow is drawn once, at its first
        // occurrence.
        ArrayList<Integer> flowsRendered = new ArrayList<>();
        for (FlowTemplate flow : flows) {
        	if(flowsRendered.contains(flow.getId()))
        		continue;
        	
        	flowsRendered.add(flow.getId());
        	
        	builder.addSubTitle(flow.getName());
        	ArrayList<ActionListItemInfo> levels = app.core.api.actions.ActionListManager.calculateActionsInformation(flow.getFlow(), -1);
        	// Each action of the flow is snapshotted separately with its neighbours and the shared
        	// levels, one awaited FX task per item.
        	for (int i = 0; i < flow.getFlow().size(); i++) {
        		int index = i;
        		Task<WritableImage> taskFlowItem = new Task<WritableImage>() {

                    @Override
                    protected WritableImage call() throws Exception {
                		BaseAction previousAction = null;
                		BaseAction nextAction = null;
                		BaseAction currentAction = flow.getFlow().get(index);
                		if(index>0)
                			previousAction = flow.getFlow().get(index-1);
                		
                		if(index < flow.getFlow().size()-1)
                			nextAction = flow.getFlow().get(index+1);
            		
                		return stage.getOnPressedListview().createSnapshot(currentAction, index, previousAction, nextAction, levels);
                    }
                };
        		Platform.runLater(taskFlowItem);
        		WritableImage actions = taskFlowItem.get();
        		builder.addImage(actions,60,0);
        	}
		}
        
        // Build and get image
        msg = "Creating Snapshot - combining everything...";
        increment();
        
        // A null combined image leads to onFailed with 998; otherwise onDone receives the image.
        Task<WritableImage> taskGetFinalImage = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
            	return builder.getSnapShotImagePixelByPixel();
            }
        };
        Platform.runLater(taskGetFinalImage);
        result = taskGetFinalImage.get();
        
        if(result==null)
        {
        	msg = "Creating Snapshot - Failed!";
        	if(listener!=null)
            	listener.onFailed(this,998);	
        }
        else
        {
        	msg = "Creating Snapshot - Done!";
            if(listener!=null)
            	listener.onDone(this,result);	
        }
        

        increment();
        Tools.sleep(1500);
        Platform.runLater(()-> close());
	}
	
	/**
	 * Pipeline for dial types: the preview plus the Connectors and Events lists, with no hold
	 * section and no flows. Success, failure and closing are handled as in the button pipeline.
	 */
	private void startProcessSnapshotDial() throws InterruptedException, ExecutionException
	{
		stepCount = STEP_COUNT_DIAL;
		WritableImage result = null;
		
		TouchButtonStage stage = (TouchButtonStage) sourceStage;
		stage.getCurrentTemporaryTouchObject();
		
		msg = "Gathering information...";
		increment();
		
		SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#313131"));

        Image snapshotBanner = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
        Image snapshotBannerClose = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
		
		

        increment();
        msg = "Creating partials - preview...";
        // Add preview image
        SnapshotParameters sp2 = new SnapshotParameters(); 
        sp2.setFill(javafx.scene.paint.Color.web("#4b4b4b"));

        // Same preview capture as the button pipeline, run on the FX thread.
        Task<Image> taskCreatePreview = new Task<Image>() {

            @Override
            protected Image call() throws Exception {
                SnapshotParameters sp2 = new SnapshotParameters(); 
                sp2.setFill(javafx.scene.paint.Color.web("#4b4b4b"));

        		return stage.getPreview().snapshot(sp2, null);
            }
        };
        Platform.runLater(taskCreatePreview);
        
        Image imagePreview = taskCreatePreview.get();
     
		increment();
		msg = "Creating partials - Connectors...";
        // Snapshot of the connector list; it is added under "Connectors" only when that list has
        // actions.
        Task<WritableImage> taskCreateOnPress = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
        			return stage.getOnConnectorListview().createSnapshot(true);
            }
        };
        Platform.runLater(taskCreateOnPress);
        WritableImage imageOnPress = taskCreateOnPress.get();
        
        increment();
        msg = "Creating partials - Events...";
        // Snapshot of the event list; it is added under "Events" only when that list has actions.
        Task<WritableImage> taskCreateOnEvent = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
        			return stage.getOnEventListview().createSnapshot(true);
            }
        };
        Platform.runLater(taskCreateOnEvent);
        WritableImage imageOnEvent = taskCreateOnEvent.get();
        
        increment();
        
        SnapShotBuilder builder = new SnapShotBuilder();

        // Add banner
        builder.addHeader(snapshotBanner);
        // The preview sits inside the header block, before the closing banner.
        builder.addButtonPreview(imagePreview,367,78); // Add preview to builder
        builder.addImage(snapshotBannerClose,false);
        
        if(stage.getOnConnectorListview().getActions().size()>0)
        {
        	builder.addTitle("Connectors");
        	builder.addImage(imageOnPress, 20, 20);
        }
        
        if(stage.getOnEventListview().getActions().size()>0)
        {
        	builder.addTitle("Events");
        	builder.addImage(imageOnEvent, 20, 20);
        }
        

        msg = "Creating final image...";
        increment();
        
 
        // Final combination on the FX thread. A null result reports 998; the listener is then told
        // the outcome before the last increment and the delayed close.
        Task<WritableImage> taskGetFinalImage = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
            	return builder.getSnapShotImagePixelByPixel();
            }
        };
        Platform.runLater(taskGetFinalImage);
        result = taskGetFinalImage.get();
        
        if(result==null)
        {
        	msg = "Creating Snapshot - Failed!";
        	if(listener!=null)
            	listener.onFailed(this,998);	
        }
        else
        {
        	msg = "Creating Snapshot - Done!";
            if(listener!=null)
            	listener.onDone(this,result);	
        }
        

        increment();
        Tools.sleep(1500);
        Platform.runLater(()-> close());
	}
	
	/**
	 * Same as the dial pipeline without the Events list. Its six increment() calls match
	 * STEP_COUNT_SLIDER, so the bar ends at 1.0.
	 */
	private void startProcessSnapshotSlider() throws InterruptedException, ExecutionException
	{
		stepCount = STEP_COUNT_SLIDER;
		WritableImage result = null;
		
		TouchButtonStage stage = (TouchButtonStage) sourceStage;
		stage.getCurrentTemporaryTouchObject();
		
		msg = "Gathering information...";
		increment();
		
		SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#313131"));

        Image snapshotBanner = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
        Image snapshotBannerClose = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
		
		

        increment();
        msg = "Creating partials - preview...";
        // Add preview image
        SnapshotParameters sp2 = new SnapshotParameters(); 
        sp2.setFill(javafx.scene.paint.Color.web("#4b4b4b"));

        // Preview capture on the FX thread, identical to the other touch-object pipelines.
        Task<Image> taskCreatePreview = new Task<Image>() {

            @Override
            protected Image call() throws Exception {
                SnapshotParameters sp2 = new SnapshotParameters(); 
                sp2.setFill(javafx.scene.paint.Color.web("#4b4b4b"));

        		return stage.getPreview().snapshot(sp2, null);
            }
        };
        Platform.runLater(taskCreatePreview);
        
        Image imagePreview = taskCreatePreview.get();
     
		increment();
		msg = "Creating partials - Connectors...";
        // Only the connector list is captured for sliders.
        Task<WritableImage> taskCreateOnPress = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
        			return stage.getOnConnectorListview().createSnapshot(true);
            }
        };
        Platform.runLater(taskCreateOnPress);
        WritableImage imageOnPress = taskCreateOnPress.get();
        
        increment();
        
        SnapShotBuilder builder = new SnapShotBuilder();

        // Add banner
        builder.addHeader(snapshotBanner);
        builder.addButtonPreview(imagePreview,367,78); // Add preview to builder
        builder.addImage(snapshotBannerClose,false);
        
        if(stage.getOnConnectorListview().getActions().size()>0)
        {
        	builder.addTitle("Connectors");
        	builder.addImage(imageOnPress, 20, 20);
        }
        
        msg = "Creating partials - On Hold...";
        increment();
        
 
        // Combines the header, preview and connectors section into the final image on the FX
        // thread.
        Task<WritableImage> taskGetFinalImage = new Task<WritableImage>() {

            @Override
            protected WritableImage call() throws Exception {
            	return builder.getSnapShotImagePixelByPixel();
            }
        };
        Platform.runLater(taskGetFinalImage);
        result = taskGetFinalImage.get();
        
        if(result==null)
        {
        	msg = "Creating Snapshot - Failed!";
        	if(listener!=null)
            	listener.onFailed(this,998);	
        }
        else
        {
        	msg = "Creating Snapshot - Done!";
            if(listener!=null)
            	listener.onDone(this,result);	
        }
        

        increment();
        Tools.sleep(1500);
        Platform.runLater(()-> close());
	}
	
	/**
	 * setImplicitExit(false) keeps the JavaFX runtime running after the last window closes, so
	 * closing this window, even if it is the only one open, does not end the runtime. The setting
	 * is global and stays in effect after this stage is gone.
	 */
	private void createStage()
    {
		Platform.setImplicitExit(false);
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		
        BorderPane root = new BorderPane();
        
        // Dark background for the content area; the title label sets its own white text colour.
        root.setStyle("-fx-background-color: #2a2a2a;-fx-text-fill: #ffffff; ");
        Label lbl = new Label(Messages.getString("Snapshot.file_snapshot_title"));
        lbl.setStyle("-fx-text-fill: #ffffff;");
        lbl.setPadding(new Insets(5,0,5,10));
        root.setTop(lbl);
        
        root.setCenter(getMainView());
        
        stageContainer.getChildren().add(root);
        
        // The scene is sized from width and height, 500 × 130 by default, and its fill shows
        // wherever the root does not paint.
        Scene scene = new Scene(stageContainer,width, height);
        scene.setFill(javafx.scene.paint.Color.valueOf("#1e1e1e"));

        setScene(scene);
  
    }

	/**
	 * Creates the two controls that increment() updates; this must happen before any increment()
	 * posts a redraw.
	 */
	private Node getMainView()
	{
		controlContainer = new VBox();
		
		bar = new ProgressBar();
		// Pref, min and max are all pinned so the layout cannot stretch or shrink the bar: 500 −
		// 24 = 476 px, plus 10 px margins on each side.
		bar.setPrefWidth(width-24);
		bar.setMinWidth(width-24);
		bar.setMaxWidth(width-24);
		bar.setPrefHeight(20);
		
		controlContainer.getChildren().add(bar);
		VBox.setMargin(bar, new Insets(10, 10, 10, 10));
		
		status = new Label("Creating Snapshot...");
		// The label is pinned to 480 px, so longer status text is shortened by the Label's overrun
		// handling rather than widening the window.
		status.setPrefWidth(width-20);
		status.setMinWidth(width-20);
		status.setMaxWidth(width-20);
		status.setStyle("-fx-text-fill: white");
		VBox.setMargin(status, new Insets(10, 10, 10, 10));
		controlContainer.getChildren().add(status);
		
		
		return controlContainer;
	}

	
}
