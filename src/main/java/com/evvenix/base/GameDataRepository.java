/*
 * Lazily loads four game tables from JSON assets (transfer cards, rivals, effects and nicknames)
 * and serves them from static fields shared by the whole process. Each loader reads one asset and
 * parses it with NetCache.parseJson. Only when the data list is non-empty does it store the list
 * and build an id-to-entry map. Getters call their loader on first use. A failed or empty load
 * leaves the fields null, so the next call tries again. The asset context is captured when the
 * class loads, so GameApplication.context must be set before then.
 */
package com.evvenix.base;

import android.content.Context;

import com.evvenix.anzoplayer.FileUtils;
import com.evvenix.model.EffectModel;
import com.evvenix.model.NicknameModel;
import com.evvenix.model.RivalModel;
import com.evvenix.model.TransferCardModel;
import com.evvenix.net.NetCache;
import com.evvenix.xyq.GameApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class GameDataRepository {
    /**
     * Each list keeps the JSON order, and its matching map is built from the same entries.
     */
    private static ArrayList<TransferCardModel.TransferCardMasterModel> transferCards;
    private static HashMap<String, TransferCardModel.TransferCardMasterModel> transferCardById;
    private static ArrayList<RivalModel.RivalMasterModel> rivals;
    private static HashMap<String, RivalModel.RivalMasterModel> rivalById;
    private static ArrayList<EffectModel.EffectMasterModel> effects;
    private static HashMap<String, EffectModel.EffectMasterModel> effectById;
    private static ArrayList<NicknameModel.NicknameMasterModel> nicknames;
    private static HashMap<String, NicknameModel.NicknameMasterModel> nicknameById;
    private static Context appContext = GameApplication.context;

    public GameDataRepository(){
    }

    /**
     * On a duplicate id, the later entry replaces the earlier one in the map, while the list still
     * holds both.
     */
    private static void loadTransferCards() {
        try{
            String json = FileUtils.readAssetText(appContext, "hero/json/xyqtransfercard.json");
            TransferCardModel datamodel = NetCache.parseJson(json, TransferCardModel.class);
            if (datamodel != null && datamodel.getData().size() > 0 ) {
                transferCards = datamodel.getData();
                transferCardById = new HashMap<String, TransferCardModel.TransferCardMasterModel>();
                for(TransferCardModel.TransferCardMasterModel card : transferCards) {
                    transferCardById.put(card.getId(), card);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the shared list itself, so a caller that modifies it changes what every later caller
     * sees.
     */
    public static ArrayList<TransferCardModel.TransferCardMasterModel> getTransferCards() {
        if(transferCards == null) {
            loadTransferCards();
        }
        return transferCards;
    }

    /**
     * Loads the map on first use; an unknown id gives null.
     */
    public static TransferCardModel.TransferCardMasterModel getTransferCardById(String id) {
        if(transferCardById == null) {
            loadTransferCards();
        }
        return transferCardById.get(id);
    }

    private static void loadRivals() {
        try{
            String json = FileUtils.readAssetText(appContext, "hero/json/xyqrelation.json");
            RivalModel datamodel = NetCache.parseJson(json, RivalModel.class);
            if (datamodel != null && datamodel.getData().size() > 0 ) {
                rivals = datamodel.getData();
                rivalById = new HashMap<String, RivalModel.RivalMasterModel>();
                for(RivalModel.RivalMasterModel rivalMasterModel : rivals) {
                    rivalById.put(rivalMasterModel.getId(), rivalMasterModel);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a fresh list on each call. Its first element is a synthetic entry whose rivalname is
     * a fixed label and whose effect holds the queried name. After it come every loaded rival
     * whose name equals the argument, in JSON order. The result therefore always has at least one
     * element, even when nothing matches.
     */
    public static ArrayList<RivalModel.RivalMasterModel> getRivalsByName(String name) {
        ArrayList<RivalModel.RivalMasterModel> rivalsTemp = new ArrayList<RivalModel.RivalMasterModel>();
        if(rivals == null) {
            loadRivals();
        }
        RivalModel.RivalMasterModel rivalMasterModel =new RivalModel.RivalMasterModel();
        rivalMasterModel.setRivalname("阵法名");
        rivalMasterModel.setEffect(name);
        rivalsTemp.add(rivalMasterModel);
        // Matching is exact and case-sensitive, using String.equals.
        for (int i=0;i<rivals.size();i++){
            RivalModel.RivalMasterModel temp = rivals.get(i);
            if (temp.getName().equals(name)) {
                rivalsTemp.add(temp);
            }
        }
        return rivalsTemp;
    }

    private static void loadEffects() {
        try{
            String json = FileUtils.readAssetText(appContext, "hero/json/xyqeffect.json");
            EffectModel datamodel = NetCache.parseJson(json, EffectModel.class);
            if (datamodel != null && datamodel.getData().size() > 0 ) {
                effects = datamodel.getData();
                effectById = new HashMap<String, EffectModel.EffectMasterModel>();
                for(EffectModel.EffectMasterModel effectModel : effects) {
                    effectById.put(effectModel.getId(), effectModel);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns a new list of the effects whose name exactly equals the argument, in JSON order; no
     * match gives an empty list.
     */
    public static ArrayList<EffectModel.EffectMasterModel> getEffectsByName(String name) {
        ArrayList<EffectModel.EffectMasterModel> effectsTemp = new ArrayList<EffectModel.EffectMasterModel>();
        if(effects == null) {
            loadEffects();
        }
        for (int i=0;i<effects.size();i++){
            EffectModel.EffectMasterModel temp = effects.get(i);
            if (temp.getName().equals(name)) {
                effectsTemp.add(temp);
            }
        }
        return effectsTemp;
    }

    private static void loadNicknames() {
        try{
            String json = FileUtils.readAssetText(appContext, "hero/json/xyqclassnickname.json");
            NicknameModel datamodel = NetCache.parseJson(json, NicknameModel.class);
            if (datamodel != null && datamodel.getData().size() > 0 ) {
                nicknames = datamodel.getData();
                nicknameById = new HashMap<String, NicknameModel.NicknameMasterModel>();
                for(NicknameModel.NicknameMasterModel nicknameModel : nicknames) {
                    nicknameById.put(nicknameModel.getId(), nicknameModel);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Keeps only the nicknames whose refer_id and sex both exactly equal the arguments; every row
     * scanned is also printed to standard output.
     */
    public static ArrayList<NicknameModel.NicknameMasterModel> getNicknamesByReferAndSex(String referId, String sex) {
        ArrayList<NicknameModel.NicknameMasterModel> nicknamesTemp = new ArrayList<NicknameModel.NicknameMasterModel>();
        if(nicknames == null) {
            loadNicknames();
        }
        for (int i=0;i<nicknames.size();i++){
            NicknameModel.NicknameMasterModel temp = nicknames.get(i);
            System.out.println(temp.getRefer_id() + "======" + temp.getSex());
            if (temp.getRefer_id().equals(referId) && temp.getSex().equals(sex)) {
                nicknamesTemp.add(temp);
            }
        }
        return nicknamesTemp;
    }
}
