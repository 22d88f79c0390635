package com.daldalin.bitterfeld.jakpod.components;

import com.daldalin.bitterfeld.ipod.IPod;
import com.daldalin.bitterfeld.jakpod.JakPod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

/**
 * A combo box of the iPods, the local library among them. It keeps one tree model per iPod, so
 * two boxes showing the same iPod have a model each.
 */
public class IPodDropDownBox extends JComboBox<IPod> {
    private static final long serialVersionUID = 6427196484834183390L;

    private final JakPod jakPod;

    private final Map<IPod, ITunesDBDataModel> models = new HashMap<IPod, ITunesDBDataModel>();

    /**
     * @param jakPod the application
     * @param iPods the iPods to choose from
     */
    public IPodDropDownBox(JakPod jakPod, List<IPod> iPods) {
        super(iPods.toArray(new IPod[0]));
        this.jakPod = jakPod;
    }

    /**
     * @return the chosen iPod
     */
    public IPod getSelectedIPod() {
        return (IPod) getSelectedItem();
    }

    /**
     * @return this box's model of the chosen iPod
     */
    public ITunesDBDataModel getSelectedITunesDBDataModel() {
        return getModelForIPod(getSelectedIPod());
    }

    /**
     * @param iPod an iPod of this box
     * @return this box's model of the iPod, made on first use
     */
    public ITunesDBDataModel getModelForIPod(IPod iPod) {
        return models.computeIfAbsent(iPod, key -> new ITunesDBDataModel(key, jakPod));
    }
}
