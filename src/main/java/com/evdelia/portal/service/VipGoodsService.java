package com.evdelia.portal.service;

import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.VipGoodsRequest;
import com.evdelia.portal.entity.VipGoodsData;
import com.evdelia.portal.entity.VipOrderData;
import com.evdelia.portal.entity.VipUserData;
import com.github.pagehelper.PageInfo;

public interface VipGoodsService {

    VipGoodsData add(VipGoodsRequest request);

    VipGoodsData update(VipGoodsRequest request);

    VipGoodsData delete(String id);

    PageInfo<VipGoodsData> page(PageQuery<VipGoodsRequest> pageQuery);


    /**
     * Argument order is user id, then goods id; the pair selects one user's membership record for
     * one goods item.
     */
    VipUserData selectByUserId(String id, String vipGoodsId);

    VipGoodsData getById(String vipGoodsId);

    void saveVipUserData(VipUserData saveVipUserData);

    void deleteVipUser(String id);

    void insertVipOrderData(VipOrderData data);

    /**
     * The argument is matched as an out-trade number, not as the order's primary key.
     */
    VipOrderData getOrderByOutTradeNo(String orderId);

    void updateVipOrderData(VipOrderData data);

}
