/*
 * JPA entity for an order with a Long key, linking many orders to one Customer.
 */
package shop;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class CustomerOrder {
  @Id
  private Long id;

  @ManyToOne
  private Customer customer;
}
