/*
 * Contract for VIP goods administration and the membership and order records tied to them. Goods
 * are added, updated, deleted, paged and fetched by id; user memberships are saved or deleted;
 * orders are inserted, looked up by out trade number and updated.
 */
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
     * The pair selects one user's membership record for one goods item.
     */
    VipUserData selectByUserId(String userId, String vipGoodsId);

    VipGoodsData getById(String vipGoodsId);

    void saveVipUserData(VipUserData saveVipUserData);

    void deleteVipUser(String id);

    void insertVipOrderData(VipOrderData data);

    VipOrderData getOrderByOutTradeNo(String outTradeNo);

    void updateVipOrderData(VipOrderData data);

}
