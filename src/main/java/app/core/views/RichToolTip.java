/*
 * Shows a borderless floating window with an optional title, body text and documentation link
 * taken from a RichToolTipInfo. Each section is added to the layout only when its text is
 * non-blank, but the setters always copy the values into this tooltip's own info object and
 * labels. The window's size is tied to its content, and it is placed just above and to the left of
 * the given point. The passed info is used for reference counting: entering the content increments
 * it, and leaving clears its references and asks it to hide its windows.
 */
package app.core.views;

import app.core.objects.RichToolTipInfo;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class RichToolTip extends Stage{
    /**
     * This is separate from the info passed to the constructor; it only records the values the
     * setters receive.
     */
    private RichToolTipInfo tooltipInfo = new RichToolTipInfo();

    private Label lblTitle = new Label();
    private Label lblBody = new Label();
    private Hyperlink linkDocumentation = new Hyperlink();
    private static double defaultHeight = 50;
    

    public RichToolTip(RichToolTipInfo info,double posX,double posY){        
        this(info,posX,posY,defaultHeight);    
    }
    
    public RichToolTip(RichToolTipInfo info,double posX,double posY,double startH){

        initStyle(StageStyle.UNDECORATED);
        StackPane stageContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(stageContainer,this);
        
        //Labels
        lblTitle.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 14px;");
        lblTitle.setPadding(new Insets(8 ,10 ,0 ,10 ));
        lblTitle.setWrapText(true);
        // NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the title never shrinks below its
        // preferred width.
        lblTitle.setMinWidth(Double.NEGATIVE_INFINITY);

        lblBody.setStyle("-fx-text-fill: #ffffff; ");
        lblBody.setPadding(new Insets(8 ,10 ,8 ,10 ));
        lblBody.setWrapText(true);
        lblBody.setMinWidth(200);
        lblBody.setMaxWidth(500);
        lblBody.setPrefWidth(500);
        // The same constant on the height keeps every line of wrapped body text visible instead of
        // cutting it off.
        lblBody.setMinHeight(Double.NEGATIVE_INFINITY);

        //Hyperlink
        linkDocumentation.setStyle("-fx-text-fill: #aaaaaa;");
        linkDocumentation.setPadding(new Insets(16 ,10 ,8 ,10));

        BorderPane root = new BorderPane();
        root.setMaxWidth(500);

        if(info.getHeaderText() != null && !info.getHeaderText().isBlank() )
            root.setTop(lblTitle);        
        setHeaderText(info.getHeaderText());

        if(info.getBody() != null && !info.getBody().isBlank() )
            root.setCenter(lblBody);
        setBody(info.getBody());

        if(info.getDocumentationLink() != null && !info.getDocumentationLink().isBlank() )
            root.setBottom(linkDocumentation);
        setDocumentationLink(info.getDocumentationLink());
        
        

        stageContainer.getChildren().add(root);
        
        Scene scene = new Scene(stageContainer, 300, Double.NEGATIVE_INFINITY);
        scene.setFill( Color.valueOf("#1e1e1e") );  
        

        setScene(scene);
        // Binding min and max to the root's size keeps the window exactly as large as its content
        // as that content changes.
        minWidthProperty().bind(root.widthProperty());
        maxWidthProperty().bind(root.widthProperty());
        minHeightProperty().bind(root.heightProperty());
        maxHeightProperty().bind(root.heightProperty());
        
        info.incRef();
        root.setOnMouseEntered((e)->{
            info.incRef();
        });

        root.setOnMouseExited((e)->{
            info.clearReferences();
            info.hideWindows();
        });
        
        // Shifting by 20 puts the given point inside the window, over the content.
        setX(posX-20);
        setY(posY-20);
        
        // The final fit to the scene is deferred to a later run on the FX thread, after the scene
        // and its bindings are in place.
        Platform.runLater(()->{
            sizeToScene();
        });
        

    }

    //Functions
    public String getHeaderText(){ return tooltipInfo.getHeaderText(); }
    public void setHeaderText(String title) { 
        this.tooltipInfo.setHeaderText( title ) ;    
        this.lblTitle.setText(title);
    } 

    public String getBody() { return tooltipInfo.getBody(); } 
    public void setBody(String body)  { 
        this.tooltipInfo.setBody( body ); 
        this.lblBody.setText(body);
    }

    public String getDocumentationLink(){ return tooltipInfo.getDocumentationLink(); } 
    public void setDocumentationLink(String documentationLink) { 
        this.tooltipInfo.setDocumentationLink( documentationLink ); 
        // The link text is fixed; only the click action uses the given address, which is opened
        // through Tools.openWebsite.
        this.linkDocumentation.setText("Link to documentation");
        this.linkDocumentation.setOnAction(e->Tools.openWebsite(documentationLink));
    }

}
