/*
 * Manages VIP goods and their membership and order records through VipGoodsMapper. Add and update
 * reject a name that the name lookup finds, then build the entity from the request with fresh
 * timestamps. Delete fails on an unknown id and returns the removed row; the remaining methods
 * pass straight through to the mapper.
 */
package com.evdelia.portal.service.impl;

import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.VipGoodsRequest;
import com.evdelia.portal.entity.VipGoodsData;
import com.evdelia.portal.entity.VipOrderData;
import com.evdelia.portal.entity.VipUserData;
import com.evdelia.portal.mapper.VipGoodsMapper;
import com.evdelia.portal.service.VipGoodsService;
import com.evdelia.portal.util.PrimaryIdUtils;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction on masterTransactionManager, joining one already open,
 * and rolls back on any Exception, checked ones included, so a failed write leaves nothing behind.
 */
@Service
@Transactional(value = "masterTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
public class VipGoodsServiceImpl implements VipGoodsService {

    private static final Logger log = LoggerFactory.getLogger(VipGoodsServiceImpl.class);

    @Autowired
    private VipGoodsMapper vipGoodsMapper;

    @Override
    public VipGoodsData add(VipGoodsRequest request) {
        // A goods item found under this name aborts the add with a RuntimeException before
        // anything is inserted; no id goes with the name here, unlike update.
        VipGoodsData vipGoodsData = vipGoodsMapper.selectByName(request.getName(),null);
        if (Objects.nonNull(vipGoodsData)){
            throw new RuntimeException("商品名称已经存在");
        }
        VipGoodsData data = new VipGoodsData();
        BeanUtils.copyProperties(request, data);
        // The id comes from PrimaryIdUtils.getId converted to a string, never from the request.
        data.setId(PrimaryIdUtils.getId().toString());
        data.setCreateTime(LocalDateTime.now());
        data.setUpdateTime(LocalDateTime.now());
        log.info("添加的VIP商品是:{}",data);
        vipGoodsMapper.insert(data);
        return data;
    }

    @Override
    public VipGoodsData update(VipGoodsRequest request) {
        // Same name check as add, but the request id is passed alongside the name.
        VipGoodsData vipGoodsData = vipGoodsMapper.selectByName(request.getName(),request.getId());
        if (Objects.nonNull(vipGoodsData)){
            throw new RuntimeException("商品名称已经存在");
        }
        // createTime is not set here, and the caller gets this built copy back rather than the row
        // read again from the database.
        VipGoodsData data = new VipGoodsData();
        BeanUtils.copyProperties(request, data);
        data.setUpdateTime(LocalDateTime.now());
        vipGoodsMapper.update(data);
        log.info("更新VIP商品是：{}",data);
        return data;
    }

    @Override
    public VipGoodsData delete(String id) {
        // The row is read before deletion so it can be logged and returned after it is gone.
        VipGoodsData data = vipGoodsMapper.selectById(id);
        if (Objects.isNull(data)){
            throw new RuntimeException("商品信息不存在");
        }
        vipGoodsMapper.delete(id);
        log.info("删除的商品是:{}",data);
        return data;
    }

    @Override
    public PageInfo<VipGoodsData> page(PageQuery<VipGoodsRequest> pageQuery) {
        // startPage must directly precede selectPage, since PageHelper pages only the next query
        // on the thread; the query bean reaches the mapper unchanged, null included.
        PageHelper.startPage(pageQuery.getCurrentPage(), pageQuery.getPageSize());
        VipGoodsRequest queryBean = pageQuery.getQueryBean();
        List<VipGoodsData> dataList = vipGoodsMapper.selectPage(queryBean);
        return new PageInfo<>(dataList);
    }
    @Override
    public VipUserData selectByUserId(String userId,String vipGoodsId) {
        return vipGoodsMapper.selectByUserId(userId,vipGoodsId);
    }
    @Override
    public VipGoodsData getById(String vipGoodsId) {
        return vipGoodsMapper.selectById(vipGoodsId);
    }

    @Override
    public void saveVipUserData(VipUserData saveVipUserData) {
        // The membership and order writes below add no checks of their own and rely on the
        // class-level transaction for rollback.
        vipGoodsMapper.insertVipUser(saveVipUserData);
    }

    @Override
    public void deleteVipUser(String id) {
        vipGoodsMapper.deleteVipUser(id);
    }

    @Override
    public void insertVipOrderData(VipOrderData data) {
        vipGoodsMapper.insertVipOrderData(data);
    }

    @Override
    public VipOrderData getOrderByOutTradeNo(String outTradeNo) {
        return vipGoodsMapper.selectByOutTradeNo(outTradeNo);
    }

    @Override
    public void updateVipOrderData(VipOrderData data) {
        vipGoodsMapper.updateVipOrderData(data);
    }

}
